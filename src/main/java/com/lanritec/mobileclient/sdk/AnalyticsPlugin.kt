package com.lanritec.mobileclient.sdk

import com.lanritec.mobile.offline.clientstore.analytics.ClientStoreAnalyticsManager
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import plugin.core.api.annotation.JavaScriptPlugin

/**
 * Exposed to JavaScript under the name "analytics".
 */
@JavaScriptPlugin(name = "analytics")
class AnalyticsPlugin(webView: PMCWebView) : WebViewPlugin(webView) {
    /**
     * Resolves the promise at once with no value; nothing is sent or awaited here.
     */
    fun sendEvents(promise: Resolver) {
        ClientStoreAnalyticsManager.logger
        promise.resolve()
    }

    companion object
}
