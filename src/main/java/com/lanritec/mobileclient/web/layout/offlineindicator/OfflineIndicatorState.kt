/*
 * Defines the indicator's states, each of which restyles an OfflineIndicatorView and sets its
 * label text when applied. The base apply sets clickability from the interactive flag, then each
 * visible state picks a skin style and a string. The canShow and delay hooks compare against
 * view.state, which holds the prior state only until a new state is assigned, because the view's
 * setter applies the new state at once.
 */
package com.lanritec.mobileclient.web.layout.offlineindicator

import com.lanritec.mobileclient.web.StringIds

enum class OfflineIndicatorState(val isVisible: Boolean, private val interactive: Boolean) {
    HIDDEN(false, false),
    OFFLINE(true, false) {
        override fun apply(view: OfflineIndicatorView) {
            super.apply(view)
            view.applyStyle(view.skin.offlineStyle)
            view.label.text = view.context.getText(StringIds.offline)
        }
    },
    SYNCING(true, false) {
        override fun apply(view: OfflineIndicatorView) {
            super.apply(view)
            view.applyStyle(view.skin.syncingStyle)
            view.label.text = view.context.getText(StringIds.syncing)
        }
        // Shows at once when a sync restarts after SYNCED or SYNC_FAILED, and otherwise waits the
        // configured showDelay, which defaults to 4000.
        override fun getShowDelay(view: OfflineIndicatorView,
                                  configuration: OfflineIndicatorConfig) =
                if (view.state == OfflineIndicatorState.SYNC_FAILED ||
                        view.state == OfflineIndicatorState.SYNCED) {
                    0
                } else {
                    configuration.showDelay
                }
    },
    SYNCED(true, false) {
        override fun apply(view: OfflineIndicatorView) {
            super.apply(view)
            view.applyStyle(view.skin.onlineStyle)
            view.label.text = view.context.getText(StringIds.synced)
        }
        // SYNCED may only appear directly after SYNCING.
        override fun canShow(view: OfflineIndicatorView) =
                view.state == OfflineIndicatorState.SYNCING
        override fun getHideDelay(view: OfflineIndicatorView,
                                   configuration: OfflineIndicatorConfig) =
                configuration.hideDelay
    },
    SYNC_FAILED(true, true) {
        override fun apply(view: OfflineIndicatorView) {
            super.apply(view)
            view.applyStyle(view.skin.errorStyle)
            view.label.text = view.context.getText(StringIds.syncFailed)
        }
    };

    /**
     * Only SYNC_FAILED is interactive, so only that state makes the label clickable to trigger a
     * retry.
     */
    open fun apply(view: OfflineIndicatorView) {
        view.label.isClickable = interactive
        view.isEnabled = interactive
    }
    open fun canShow(view: OfflineIndicatorView) = true
    open fun getShowDelay(view: OfflineIndicatorView, configuration: OfflineIndicatorConfig) = 0
    open fun getHideDelay(view: OfflineIndicatorView, configuration: OfflineIndicatorConfig) = 0
}
