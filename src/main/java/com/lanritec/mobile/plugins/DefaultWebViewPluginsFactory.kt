/*
 * Builds, for one web view, a map from namespace names to handler registries, and registers an
 * instance as the SessionStore default from its companion initializer. Each entry wraps a plugin
 * built around the given web view in a bridge object that becomes the map value. acquire makes new
 * plugin and bridge objects on every call, so two web views never share them. timestamp reports a
 * fixed constant rather than anything derived from the map.
 */
package com.lanritec.mobile.plugins

import android.content.pm.PackageManager
import com.lanritec.mobile.offline.clientstore.ClientStoreJsBridge
import com.lanritec.mobile.offline.clientstore.ClientStoreWebViewPlugin
import com.lanritec.mobileclient.lib.notifications.NotificationsModule
import com.lanritec.mobileclient.lib.notifications.NotificationsPlugin
import com.lanritec.mobileclient.sdk.AnalyticsBridge
import com.lanritec.mobileclient.sdk.AnalyticsPlugin
import com.lanritec.mobileclient.sdk.barcode.BarcodeJsModule
import com.lanritec.mobileclient.sdk.barcode.BarcodePlugin
import com.lanritec.mobileclient.sdk.bridge.RefreshBridge
import com.lanritec.mobileclient.sdk.bridge.UiWebViewPlugin
import com.lanritec.mobileclient.sdk.documentsplugin.DocumentsMethodTable
import com.lanritec.mobileclient.sdk.documentsplugin.DocumentsWebViewPlugin
import com.lanritec.mobileclient.sdk.network.NetworkStatusHandler
import com.lanritec.mobileclient.sdk.network.NetworkStatusPlugin
import com.lanritec.mobileclient.sdk.oidc.AuthenticationPlugin
import com.lanritec.mobileclient.sdk.oidc.OidcMethodHandler
import com.lanritec.mobileclient.sdk.plugin.bridge.HandlerRegistry
import com.lanritec.mobileclient.sdk.plugin.bridge.SessionStore
import com.lanritec.mobileclient.sdk.webview.ApplicationJavaScriptBridge
import com.lanritec.mobileclient.sdk.webview.ApplicationWebViewPlugin
import com.lanritec.mobileclient.sdk.webview.DeviceWebViewPlugin
import com.lanritec.mobileclient.sdk.webview.DeviceWebViewPluginDispatcher
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import com.lanritec.mobileclient.web.layout.LayoutBridge
import com.lanritec.mobileclient.web.layout.LayoutWebViewPlugin
import com.lanritec.mobileclient.web.locationrecorder.LocationRecorderWebBridge
import com.lanritec.mobileclient.web.locationrecorder.LocationRecorderWebViewPlugin
import com.lanritec.mobileclient.web.search.SearchBridgeProvider
import com.lanritec.mobileclient.web.search.SearchPlugin

/**
 * The companion init runs when this class is initialized, and only then does SessionStore hold
 * this instance as its default.
 */
class DefaultWebViewPluginsFactory : SessionStore() {

    companion object {
        init {
            SessionStore.setDefault(DefaultWebViewPluginsFactory())
        }
    }

    /**
     * A constant, not read from the clock, so every call and every instance report the same value.
     */
    private val timestampValue: Long = 1628572457806L

    @Throws(PackageManager.NameNotFoundException::class)
    override fun acquire(webView: PMCWebView): Map<String, HandlerRegistry> {
        // mapOf keeps the last pair for a repeated key, so a duplicate name in this list would
        // silently drop the earlier handler; each key must stay distinct, and names with and
        // without a leading double underscore share one map.
        return mapOf(
            "__application" to ApplicationJavaScriptBridge(
                ApplicationWebViewPlugin(
                    webView
                )
            ),
            "documents" to DocumentsMethodTable(
                DocumentsWebViewPlugin(
                    webView
                )
            ),
            "__authentication" to OidcMethodHandler(
                AuthenticationPlugin(
                    webView
                )
            ),
            "__ui" to RefreshBridge(
                UiWebViewPlugin(
                    webView
                )
            ),
            "barcode" to BarcodeJsModule(BarcodePlugin(webView)),
            "notifications" to NotificationsModule(
                NotificationsPlugin(
                    webView
                )
            ),
            "__network_status" to NetworkStatusHandler(NetworkStatusPlugin(webView)),
            "locationrecorder" to LocationRecorderWebBridge(
                LocationRecorderWebViewPlugin(
                    webView
                )
            ),
            "layout" to LayoutBridge(LayoutWebViewPlugin(webView)),
            "__device" to DeviceWebViewPluginDispatcher(DeviceWebViewPlugin(webView)),
            "search" to SearchBridgeProvider(SearchPlugin(webView)),
            "clientstore" to ClientStoreJsBridge(ClientStoreWebViewPlugin(webView)),
            "analytics" to AnalyticsBridge(AnalyticsPlugin(webView)),
        )
    }

    /**
     * Returns the stored constant above, not the current time.
     */
    override val timestamp: Long
        get() {
        return timestampValue
    }
}
