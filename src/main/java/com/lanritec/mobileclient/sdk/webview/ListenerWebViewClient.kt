/*
 * Fans WebView client callbacks out to registered PmcWebViewClient listeners and falls back to the
 * core's shared browser session for requests, auth prompts and HTTP errors. Page start, page
 * finish and error callbacks reach every listener before the base implementation runs. File
 * choosing, request interception and URL overriding stop at the first listener that claims the
 * event. Listeners are called in registration order and are only ever added, never removed.
 */
package com.lanritec.mobileclient.sdk.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.utils.color.isHttpUri
import com.lanritec.mobileclient.sdk.utils.color.openExternally

class ListenerWebViewClient : WebViewClient() {
    /**
     * Each dispatch loop iterates a copy of this list, so a listener that adds another listener
     * while being called causes no ConcurrentModificationException; the new listener only sees
     * later events.
     */
    private val listeners = ArrayList<PmcWebViewClient>()

    private fun shouldOverrideUri(
        view: WebView?,
        uri: Uri?
    ): Boolean {
        // An http URI is offered to the listeners when the view is not a PMCWebView or its parent
        // component does not return true from isUriAllowed. If no listener claims it, false lets
        // the WebView load it. Every other URI, including an allowed http one, goes to
        // openExternally, and returning true cancels the WebView load.
        if (uri.isHttpUri() && (view as? PMCWebView)?.parentComponent?.isUriAllowed(uri) != true) {
            for (client in ArrayList(listeners)) {
                if (client.shouldOverrideUri(view, uri)) {
                    return true
                }
            }
            return false
        }
        uri.openExternally()
        return true
    }

    fun addListener(listener: PmcWebViewClient) {
        listeners.add(listener)
    }

    /**
     * This is not a WebViewClient callback, so progress only reaches the listeners when some
     * caller forwards it here.
     */
    fun notifyProgress(
        view: WebView,
        newProgress: Int
    ) {
        for (listener in ArrayList(listeners)) {
            listener.onProgressChanged(view, newProgress)
        }
    }

    fun handleFileChooser(
        webView: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // Returns true as soon as one listener takes the chooser, so later listeners are not
        // asked. False means no listener took the callback.
        for (listener in ArrayList(listeners)) {
            if (listener.handleFileChooser(
                        webView,
                        callback,
                        params
                    )
            ) {
                return true
            }
        }
        return false
    }

    override fun onPageFinished(
        view: WebView,
        url: String
    ) {
        for (client in ArrayList(listeners)) {
            client.onPageFinished(view, url)
        }
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(
        view: WebView,
        url: String,
        favicon: Bitmap?
    ) {
        for (client in ArrayList(listeners)) {
            client.onPageStarted(view, url, favicon)
        }
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        for (client in ArrayList(listeners)) {
            client.onReceivedError(view, request, error)
        }
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        // The base implementation is not called. The realm is passed to the browser session as the
        // WWW-Authenticate value, and the listeners are not involved.
        PegaCoreHolder.pegaCore.webViewManager.browserSession.handleHttpError(wwwAuthenticate = realm)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        // A response the browser session classifies as an auth failure stops here, so neither the
        // listeners nor the base class see it.
        if (PegaCoreHolder.pegaCore.webViewManager.browserSession.isAuthFailure(errorResponse)) {
            return
        }
        for (client in ArrayList(listeners)) {
            client.onReceivedHttpError(view, request, errorResponse)
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // The first listener that returns a non-null response serves the request. The browser
        // session handles it only when every listener returns null.
        for (client in ArrayList(listeners)) {
            val response = client.shouldInterceptRequest(view, request)
            if (response != null) {
                return response
            }
        }
        return PegaCoreHolder.pegaCore.webViewManager.browserSession.handleRequest(request)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ) = shouldOverrideUri(view, request?.url)

    /**
     * This deprecated overload is the one older API levels call. A null URL returns false, so the
     * WebView loads it itself.
     */
    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?
    ) = url != null && shouldOverrideUri(view, Uri.parse(url))
}
