/*
 * Holds the four styles the offline indicator uses for its offline, online, syncing and error
 * states, and substitutes a built-in default for any style the caller passes as null or leaves
 * out.
 */
package com.lanritec.mobileclient.web.layout.offlineindicator

import com.lanritec.mobileclient.sdk.skin.Style

class OfflineIndicatorSkinConfiguration(
        offlineStyle: OfflineIndicatorStyle? = null,
        onlineStyle: OfflineIndicatorStyle? = null,
        syncingStyle: OfflineIndicatorStyle? = null,
        errorStyle: OfflineIndicatorStyle? = null) {

    val offlineStyle = offlineStyle ?: defaultOfflineStyle
    val onlineStyle = onlineStyle ?: defaultOnlineStyle
    val syncingStyle = syncingStyle ?: defaultSyncingStyle
    val errorStyle = errorStyle ?: defaultErrorStyle

    /**
     * The defaults are built once and shared by every instance; offline and error use one
     * background color, while online and syncing use another.
     */
    companion object {
        private val defaultOfflineStyle = Style(backgroundColor = "#D61219").toOfflineIndicatorStyle()
        private val defaultErrorStyle = Style(backgroundColor = "#D61219").toOfflineIndicatorStyle()
        private val defaultOnlineStyle = Style(backgroundColor = "#0076D1").toOfflineIndicatorStyle()
        private val defaultSyncingStyle = Style(backgroundColor = "#0076D1").toOfflineIndicatorStyle()
    }
}
