/*
 * Wraps a URI as an openurl custom event whose detail holds the URI string and this app's package
 * name as its source.
 */
package com.lanritec.mobileclient.sdk.webview

import android.net.Uri
import com.lanritec.mobileclient.sdk.js.CustomEvent
import com.lanritec.mobileclient.sdk.utils.Marker
import splitties.init.appCtx

internal class OpenUrlAction(
    val uri: Uri
) : Marker {
    fun buildOpenUrlCommand(): CustomEvent =
        CustomEvent(
            "openurl",
            detail =
                mapOf(
                    "url" to uri.toString(),
                    "source" to appCtx.packageName
                )
        )
}
