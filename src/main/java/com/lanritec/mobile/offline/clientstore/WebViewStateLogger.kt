package com.lanritec.mobile.offline.clientstore

import android.webkit.WebView
import com.lanritec.mobileclient.sdk.log.Logger
import java.net.URLDecoder

private const val TAG = "ClientStoreBasedWebAppProvider"

/**
 * Function-like class for logging webkit webview state.
 * @param prefix Message to prepend to the log entry
 */
internal class WebViewStateLogger(private val prefix: String) : (WebView) -> Unit {
    /**
     * Decodes the URL so the log shows readable characters. A null url is logged as "null".
     */
    fun logWebViewState(webView: WebView) {
        val requestUrl = URLDecoder.decode(webView.url.toString(), "UTF-8")

        Logger.debug(TAG, "$prefix Requesting webview title='${webView.title}', url=$requestUrl")
    }

    override fun invoke(webView: WebView) {
        logWebViewState(webView)
    }
}
