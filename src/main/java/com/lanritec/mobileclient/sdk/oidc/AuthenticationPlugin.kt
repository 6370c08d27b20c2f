package com.lanritec.mobileclient.sdk.oidc

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.js.InlineScript
import com.lanritec.mobileclient.sdk.js.Resolvable
import com.lanritec.mobileclient.sdk.js.Resolver
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import plugin.api.annotation.meta.PluginName

/**
 * Exposed to page scripts under this bridge name; the inline script below also publishes it as
 * window.pms.authentication.
 */
@PluginName(name = "__authentication")
class AuthenticationPlugin(webView: PMCWebView) : WebViewPlugin(webView) {

    override fun getMethods(): List<Resolvable> =
            listOf(InlineScript("window.pms.authentication = window.pms.plugins.__authentication;"))

    fun logout(promise: Resolver) {
        PegaCoreHolder.pegaCore.getOidcSession().logout()
        // The promise resolves as soon as logout is launched, before it runs or finishes, and even
        // when the result handler cancels it.
        promise.resolve()
    }

    // Last in the class: a next line starting with `override` would be read as the companion's name.
    companion object
}
