/*
 * Shows a no-connection error screen on a PMCWebView's parent component when a load fails. No
 * screen appears when the request targets an app URI or the error code is ERROR_UNKNOWN; such
 * errors are only logged. The retry attached to the screen checks whether the device reports an
 * active network.
 */
package com.lanritec.mobileclient.sdk.webview

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanritec.mobileclient.sdk.R
import com.lanritec.mobileclient.sdk.components.InAppError
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.color.isAppUri
import splitties.init.appCtx

class NoConnectionErrorListener : PmcWebViewClient() {
    /**
     * A network that is still connecting counts as available.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            appCtx
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return (
            activeNetworkInfo != null &&
                activeNetworkInfo.isConnectedOrConnecting
        )
    }

    /**
     * ERROR_UNKNOWN counts as a connection error, and errors with this code are skipped rather
     * than shown.
     */
    private fun isConnectionError(e: WebResourceError): Boolean = e.errorCode == WebViewClient.ERROR_UNKNOWN

    private fun shouldIgnoreError(
        request: WebResourceRequest,
        e: WebResourceError
    ): Boolean =
        logAndCheckError(request, e)

    /**
     * Logs every error before deciding, so ignored errors still leave a warning.
     */
    private fun logAndCheckError(
        request: WebResourceRequest,
        e: WebResourceError
    ): Boolean {
        Logger.warning(TAG, "Received error ${e.describe()} in WebView for request ${request.url}")
        return request.url.isAppUri() || isConnectionError(e)
    }

    private fun WebResourceError.describe() = "('$errorCode', '$description')"

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        if (shouldIgnoreError(request, error)) return
        // The view must be a PMCWebView; any other WebView makes this cast throw a
        // ClassCastException.
        val webView = view as PMCWebView
        val icon = InAppError.Icon.NO_CONNECTION
        val title = webView.context.getString(R.string.error_message_no_connection)
        val message = webView.context.getString(R.string.error_button_try_again)
        // A function reference, so connectivity is checked each time it is invoked, not while the
        // error is being built.
        val retry = ::isNetworkAvailable
        val cause = WebErrorException(request, error)
        webView.parentComponent.showError(InAppError(icon, title, message, cause, retry))
    }

    companion object {
        private const val TAG = "LegacyWebViewListener"
    }
}
