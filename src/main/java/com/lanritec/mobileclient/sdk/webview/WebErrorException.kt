/*
 * An internal throwable, always carrying the message "WebError", that holds the failed
 * WebResourceRequest and, optionally, its WebResourceError.
 */
package com.lanritec.mobileclient.sdk.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest

internal class WebErrorException(
    val request: WebResourceRequest,
    private val error: WebResourceError? = null
) : Throwable("WebError") {
}
