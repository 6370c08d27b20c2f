/*
 * Decides whether a back press is consumed. The device web plugin gets the first chance, then the
 * web view's history. Otherwise the result falls through to the container's `isEmpty`.
 */
package com.lanritec.mobileclient.sdk.components

import com.lanritec.mobileclient.sdk.webview.DeviceWebViewPlugin

internal object BackPressHandler {
    fun ComponentContainer.onBackPressed(): Boolean {
        val webView = (rootComponent as? WebViewComponent)?.webView
        val devicePlugin = webView?.plugins?.get("__device") as? DeviceWebViewPlugin

        when {
            // Requires a WebViewComponent root whose plugin registered under "__device" is a
            // DeviceWebViewPlugin.
            devicePlugin?.shouldHandleBackButton() == true -> {
                devicePlugin.fireBackButtonPressed()
            }

            webView?.canGoBack() == true -> {
                webView.goBack()
            }

            else -> {
                return isEmpty
            }
        }

        return true
    }
}
