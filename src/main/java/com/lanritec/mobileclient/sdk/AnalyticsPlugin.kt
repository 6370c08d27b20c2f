package com.lanritec.mobileclient.sdk

import com.lanritec.mobile.offline.clientstore.analytics.ClientStoreAnalyticsManager
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import plugin.api.annotation.meta.PluginName

/**
 * Exposed to JavaScript under the name "analytics".
 */
@PluginName(name = "analytics")
class AnalyticsPlugin(webView: PMCWebView) : WebViewPlugin(webView) {
    /**
     * Starts sending the recorded analytics (flush) and resolves the promise at once with no value;
     * the upload is not awaited here.
     */
    fun sendEvents(promise: Resolver) {
        ClientStoreAnalyticsManager.getLogger()
        promise.resolve()
    }

    companion object
}
