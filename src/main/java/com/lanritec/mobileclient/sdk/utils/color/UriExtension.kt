/*
 * URI helpers that compare links against the server URL and app id from PegaCoreHolder, and that
 * hand a URI to another app.
 */
package com.lanritec.mobileclient.sdk.utils.color

import android.content.Intent
import android.net.Uri
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import splitties.init.appCtx

fun Uri?.isSameHost(): Boolean {
    // Relative URIs have no host of their own, so they count as the same host.
    return if (this == null || isAbsolute) {
        this?.host == PegaCoreHolder.pegaCore.getServerUrl()?.host
    } else {
        true
    }
}

fun Uri?.isAppUri(): Boolean {
    val alias = PegaCoreHolder.pegaCore.getAppId()
    // The app path ("app/<alias>/...") is read relative to the server URL's path ("/prweb/").
    val path = this?.path?.removePrefix(PegaCoreHolder.pegaCore.getServerUrl()?.encodedPath ?: "")

    return if (!isSameHost()) {
        true
    } else if (this == null || path == null) {
        false
    } else if ((alias == null || alias.isEmpty()) && path?.startsWith("app/") == false) {
        false
    } else if (alias != null && alias.isNotEmpty() &&
        path?.startsWith("app/$alias") == true
    ) {
        false
    } else true
}

/**
 * A null URI or a null scheme gives false.
 */
fun Uri?.isHttpUri(): Boolean = this?.scheme in arrayOf("http", "https")

fun Uri?.openExternally(): Boolean {
    Logger.debug(TAG, "Try to open app with uri: $this")
    var result = false
    if (this == null) return result

    val intent = Intent(Intent.ACTION_VIEW, this).apply {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    // When no installed app can handle the intent, nothing is started and the result stays false.
    if (intent.resolveActivity(appCtx.packageManager) != null) {
        appCtx.startActivity(intent)
        result = true
    } else {
        Logger.debug(TAG, "Failed to resolve activity for uri: $intent")
    }

    return result
}

private const val TAG = "UriExtension"
