/*
 * Shows and hides a collapsible offline and sync status strip inside a navigation layout, driven
 * by network changes and client-store sync events. When offline support is enabled, the first
 * layout state from the portal's view model supplies the indicator settings and skin, and the
 * network listener, event-bus subscribers and retry button are then wired up. All of these sources
 * go through show(), which waits the state's show delay, checks whether the state may be applied,
 * animates the height when visibility flips, notifies listeners, and then waits the hide delay
 * before running onHidden. Delayed steps share one tracked runnable, and height animations share
 * one tracked animator.
 */
package com.lanritec.mobileclient.web.layout.offlineindicator

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService.LastEvent
import com.lanritec.mobile.offline.clientstore.ClientStoreRunner
import com.lanritec.mobile.offline.clientstore.ErrorCode
import com.lanritec.mobile.offline.clientstore.StatusHolder
import com.lanritec.mobile.offline.clientstore.SyncSnapshot
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.configuration.ContainerConfiguration
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.network.NetworkChangeDetector
import com.lanritec.mobileclient.sdk.network.NetworkChangeDetectorFactory
import com.lanritec.mobileclient.sdk.network.NetworkStatus
import com.lanritec.mobileclient.sdk.network.NetworkStatusListener
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.web.R
import com.lanritec.mobileclient.web.layout.LayoutState
import com.lanritec.mobileclient.web.layout.PortalLayout
import com.lanritec.mobileclient.web.layout.flag.FlagState
import splitties.init.appCtx

internal class OfflineIndicatorPresenter(
    private val navigationLayout: LinearLayout,
    portalLayout: PortalLayout,
    private val indicatorView: OfflineIndicatorView = navigationLayout.findViewById(R.id.offlineIndicator),
    private val networkChangeDetector: NetworkChangeDetector = NetworkChangeDetectorFactory.create(appCtx),
    configuration: ContainerConfiguration = ContainerConfigManager.getContainerConfiguration(),
    clientStore: ClientStoreRunner = ClientStoreManager.getInstance(),
) {
    /**
     * Listeners are notified only after a state has actually been applied and any height animation
     * has finished; adding the same listener twice notifies it twice.
     */
    private val listeners = ArrayList<OfflineIndicatorStateListener>()
    /**
     * Set by the first layout state; show() reads it inside its posted block, so show must not run
     * before that state has arrived.
     */
    private lateinit var indicatorConfiguration: OfflineIndicatorConfig

    /**
     * Holds the most recent delayed action from postAfterDelay, whether a show delay, a hide delay
     * or an offline recheck; cancelPendingHide removes just this one from the view's queue.
     */
    private var pendingHide: Runnable? = null

    /**
     * Read once at construction and used as the target height when the strip expands.
     */
    private val indicatorHeight: Int = indicatorView.resources.getDimensionPixelSize(R.dimen.offline_indicator_height)

    private var animator: ValueAnimator? = null

    /**
     * Kept so unobserve can hand the same functions back to EventBus.unsubscribe.
     */
    private var statusSubscriber: ((StatusHolder) -> Unit)? = null
    private var flagSubscriber: ((FlagState) -> Unit)? = null

    companion object {
        private const val COMPONENT_NAME = "OfflineIndicatorPresenter"
        private const val POST_OFFLINE_WAIT = 2000L // milliseconds
    }

    init {
        if (configuration.offline.enabled) {
            val data = portalLayout.viewModel.state
            // Reacts only to the first non-null state and then removes itself, so the listeners
            // and subscriptions below are registered once, even when the indicator is disabled.
            data.observe(portalLayout, object : Observer<Any?> {
                override fun onChanged(value: Any?) {
                    value?.let {
                        val layout = it as LayoutState
                        indicatorConfiguration = layout.offline.indicator
                        indicatorView.skin = layout.skin.toOfflineIndicatorSkinConfiguration()
                        if (indicatorConfiguration.enabled) {
                            // A null detector state does not count as offline here, so nothing is
                            // shown until a later event arrives.
                            if (networkChangeDetector.state?.status == NetworkStatus.OFFLINE) {
                                show(OfflineIndicatorState.OFFLINE)
                            }

                            networkChangeDetector.addListener(object : NetworkStatusListener {
                                override fun onStatusChanged(status: NetworkStatus) {
                                    Logger.debug(COMPONENT_NAME, "onNetworkStatusChanged $status")
                                    // Only a drop to OFFLINE is handled; going back ONLINE changes
                                    // nothing directly and is left to the sync events.
                                    if (status == NetworkStatus.OFFLINE) {
                                        scheduleOfflineRecheck()
                                    }
                                }
                            })

                            // Replays the store's current snapshot so a sync that is already
                            // running or finished is shown before any new event arrives.
                            onSynchronizationStatusChanged(clientStore.snapshot)

                            statusSubscriber = EventBus.subscribe(StatusHolder::class.java) { event ->
                                onSynchronizationStatusChanged(event.status)
                            }

                            flagSubscriber = EventBus.subscribe(FlagState::class.java) { flags ->
                                updateVisibility(flags.flag)
                            }

                            indicatorView.setOnRetryClickListener {
                                clientStore.start()
                            }
                        }
                        data.removeObserver(this)
                    }
                }
            })
        }
    }

    /**
     * The animation starts from the current height, so a collapse interrupted at 20px expands from
     * 20px up to indicatorHeight. Cancelling on Android still delivers onAnimationEnd, so the
     * previous callback runs first.
     */
    private fun expandThen(onExpanded: () -> Unit) {
        animator?.cancel()
        animateHeight(intArrayOf(indicatorView.layoutParams.height, indicatorHeight), onExpanded)
    }

    private fun animateHeight(heights: IntArray, onEnd: () -> Unit) {
        val animator = ValueAnimator.ofInt(*heights)
        animator.duration = 300L
        // Each frame writes the height straight into the layout params and relayouts the parent so
        // the siblings in the navigation layout move with the strip.
        animator.addUpdateListener {
            val lp = indicatorView.layoutParams
            lp.height = it.animatedValue as Int
            navigationLayout.requestLayout()
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                // INVISIBLE marks the strip as hidden by the flag handling in updateVisibility, so
                // the animation must not override it.
                if (indicatorView.visibility != View.INVISIBLE) { // could have been set to invisible in an update
                    indicatorView.visibility = View.VISIBLE
                }
            }

            override fun onAnimationEnd(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}
        })
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                onEnd.invoke()
            }

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}
        })

        animator.start()
        this.animator = animator
    }

    private fun updateState(
        state: OfflineIndicatorState,
        onDone: () -> Unit,
    ) {
        // The visibility is compared before the new state is stored. When both the old and new
        // states are visible, or both hidden, only the content changes and onDone runs at once
        // without animating.
        val isDifferentVisibility = indicatorView.state.isVisible != state.isVisible
        indicatorView.state = state
        if (!isDifferentVisibility) {
            onDone()
        } else {
            if (state.isVisible) {
                expandThen(onDone)
            } else {
                collapseThen(onDone)
            }
        }
    }

    private fun cancelPendingHide() {
        pendingHide?.let {
            indicatorView.removeCallbacks(it)
            pendingHide = null
        }
    }

    internal fun show(
        state: OfflineIndicatorState,
        visible: Boolean = true,
        canShow: () -> Boolean = { true },
        onHidden: () -> Unit = {},
    ) {
        // Posting runs the whole sequence on the view's thread, so callers on event-bus or network
        // threads do not touch the view directly.
        indicatorView.post {
            // With visible false, as for the hide after a server response, a pending delayed
            // action is left in place.
            if (visible) {
                cancelPendingHide()
            }

            val showDelay = state.getShowDelay(indicatorView, indicatorConfiguration)

            val hideDelay = state.getHideDelay(indicatorView, indicatorConfiguration)

            postAfterDelay(showDelay.toLong()) {
                applyStateIfAllowed(state, canShow, onHidden) {
                    // The hide delay is counted from the moment the state has been applied, after
                    // any expand or collapse has finished.
                    postAfterDelay(hideDelay.toLong()) {
                        onHidden()
                    }
                }
            }
        }
    }

    private fun notifyListeners(state: OfflineIndicatorState) {
        for (listener in listeners) {
            listener.onStateChanged(state)
        }
    }

    private fun updateVisibility(moreNavShown: Boolean) {
        // INVISIBLE acts as a toggle marker: any flag event restores VISIBLE or GONE from the
        // current state, while a true flag hides a shown or gone strip. For example, true then
        // false gives VISIBLE, INVISIBLE, then VISIBLE again.
        if (indicatorView.visibility == View.INVISIBLE) {
            indicatorView.visibility = if (indicatorView.state.isVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else if (moreNavShown) {
            indicatorView.visibility = View.INVISIBLE
        }
    }

    private fun onSynchronizationStatusChanged(snapshot: SyncSnapshot) {
        Logger.debug(COMPONENT_NAME, "onSynchronizationStatusChanged ${snapshot.lastEvent} errorCode ${snapshot.errorCode}")
        // Snapshots without a last event are ignored.
        val status = snapshot.lastEvent ?: return
        when (status) {
            LastEvent.STARTED -> show(OfflineIndicatorState.SYNCING)
            // Hides only if the strip is currently showing OFFLINE, because a server response
            // shows the network is reachable again.
            LastEvent.SERVER_RESPONSE_RECEIVED -> show(OfflineIndicatorState.HIDDEN, false, canShow = {
                indicatorView.state == OfflineIndicatorState.OFFLINE
            })

            LastEvent.SUCCEEDED -> {
                if (networkChangeDetector.state?.status == NetworkStatus.ONLINE) {
                    // The trailing lambda is onHidden, so SYNCED stays up for its hide delay and
                    // then gives way to HIDDEN. If SYNCED may not be shown, HIDDEN follows at
                    // once.
                    show(OfflineIndicatorState.SYNCED) { show(OfflineIndicatorState.HIDDEN) }
                } else {
                    Logger.debug(COMPONENT_NAME, "Did not change state to SYNCED when not online")
                }
            }

            LastEvent.FAILED -> {
                // The error code is compared with the enum ordinals, so it is an int position in
                // ErrorCode rather than the enum value itself.
                val isNetworkFailure = snapshot.errorCode == ErrorCode.NETWORK_FAILURE.ordinal
                val isAlreadyStarted = snapshot.errorCode == ErrorCode.ALREADY_STARTED.ordinal

                if (isNetworkFailure) {
                    show(OfflineIndicatorState.OFFLINE)
                } else if (!isAlreadyStarted) {
                    show(OfflineIndicatorState.SYNC_FAILED)
                }
            }

            LastEvent.STOPPED -> {
                if (networkChangeDetector.state?.status == NetworkStatus.OFFLINE) {
                    show(OfflineIndicatorState.OFFLINE)
                } else {
                    // Hides only a SYNCING strip, so OFFLINE or SYNC_FAILED stays visible after
                    // the store stops.
                    show(OfflineIndicatorState.HIDDEN, canShow = { indicatorView.state == OfflineIndicatorState.SYNCING })
                }
            }

            else -> { /* no-op */
            }
        }
    }

    private fun postAfterDelay(delay: Long, action: () -> Unit) {
        // A zero or negative delay runs the action at once, on the current call stack, without
        // touching pendingHide.
        if (delay <= 0) {
            action()
        } else {
            val runnable = Runnable {
                // Cleared before the action runs, because the action may post a new delayed step
                // of its own.
                pendingHide = null
                action()
            }
            indicatorView.postDelayed(runnable, delay)
            pendingHide = runnable // keep track of pending hide.
        }
    }

    private fun scheduleOfflineRecheck() {
        // This debounces OFFLINE events: each new drop restarts the 2000ms wait, and OFFLINE is
        // shown only if the network is still not ONLINE after it. A null status also counts as not
        // online.
        cancelPendingHide()
        postAfterDelay(POST_OFFLINE_WAIT) {
            val onlineStatus = networkChangeDetector.state?.status
            if (NetworkStatus.ONLINE != onlineStatus) {
                show(OfflineIndicatorState.OFFLINE)
            }
        }
    }

    private fun applyStateIfAllowed(
        state: OfflineIndicatorState,
        canShow: () -> Boolean,
        onHidden: () -> Unit,
        onDone: () -> Unit,
    ) {
        // Both the state's own rule and the caller's condition must allow it. Otherwise onHidden
        // runs immediately, which lets a chained follow-up such as HIDDEN after SYNCED still
        // happen.
        if (state.canShow(indicatorView) && canShow.invoke()) {
            updateState(state) {
                notifyListeners(state)
                onDone()
            }
        } else {
            onHidden()
        }
    }

    private fun collapseThen(onCollapsed: () -> Unit) {
        animator?.cancel()
        animateHeight(intArrayOf(indicatorView.layoutParams.height, 0)) {
            // The strip is set to GONE only after reaching zero height, and an INVISIBLE strip is
            // left as it is for updateVisibility to restore.
            if (indicatorView.visibility != View.INVISIBLE) {
                indicatorView.visibility = View.GONE
            }
            onCollapsed()
        }
    }

    fun addListener(listener: OfflineIndicatorStateListener) {
        listeners.add(listener)
    }

    /**
     * Releases the network callback and the event bus subscriptions when the portal view goes
     * away, so a recreated layout leaves no presenter behind.
     */
    fun unobserve() {
        // startListening unregisters the detector's network callback.
        networkChangeDetector.startListening()
        statusSubscriber?.let { EventBus.unsubscribe(StatusHolder::class.java, it) }
        flagSubscriber?.let { EventBus.unsubscribe(FlagState::class.java, it) }
    }
}
