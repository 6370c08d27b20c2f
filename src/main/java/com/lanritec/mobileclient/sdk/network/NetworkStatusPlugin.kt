/*
 * Publishes the device's online state to web pages in the WebView. It creates a network detector,
 * copies each reported status into the observable onLine value and dispatches online or offline
 * events. Its inline script makes the plugin available to pages as window.pms.networkStatus.
 */
package com.lanritec.mobileclient.sdk.network

import com.lanritec.mobileclient.sdk.js.Event
import com.lanritec.mobileclient.sdk.js.InlineScript
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.ObservableValue
import com.lanritec.mobileclient.sdk.js.Resolvable
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import plugin.api.annotation.meta.PluginName

@PluginName(name = "__network_status")
internal class NetworkStatusPlugin(webView: PMCWebView) : WebViewPlugin(webView) {
    private val detector =
        NetworkChangeDetectorFactory.create(webView.context)
    var onLine by ObservableValue(
        JavaScriptValue(NetworkStatus.ONLINE == detector.state?.status)
    )
    val offlineGracePeriod by ObservableValue(JavaScriptValue(2000L))

    override fun getMethods(): List<Resolvable> =
        listOf(InlineScript("window.pms.networkStatus = window.pms.plugins.__network_status;"))

    init {
        detector.addListener(object : NetworkStatusListener {
            override fun onStatusChanged(status: NetworkStatus) {
                onLine = JavaScriptValue(NetworkStatus.ONLINE == status)
                when (status) {
                    NetworkStatus.ONLINE -> Event("online")
                    NetworkStatus.OFFLINE -> Event("offline")
                    else -> null
                }?.let(::dispatchEvent)
            }
        })
    }

    override fun deallocate() {
        detector.startListening()
        super.deallocate()
    }

    companion object
}
