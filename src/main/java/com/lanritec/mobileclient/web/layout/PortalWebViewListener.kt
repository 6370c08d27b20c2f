/*
 * Tracks the portal WebView's page loads and reacts to HTTP failures. A page start sets the state
 * to STARTED. The next page finish moves it to FINISHED and subscribes a one-shot observer to the
 * activity-scoped LayoutStateViewModel state. That observer dispatches a navigationitemload event
 * through the page's layout plugin for each primary navigation item. Main-frame HTTP errors log
 * the user out through the OIDC session with a permission or portal error, while subresource
 * errors are only logged.
 */
package com.lanritec.mobileclient.web.layout

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.js.CustomEvent
import com.lanritec.mobileclient.sdk.js.WebViewPlugin
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import com.lanritec.mobileclient.sdk.utils.Boxing
import com.lanritec.mobileclient.sdk.webview.BrowserSessionError
import com.lanritec.mobileclient.sdk.webview.BrowserSessionException
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import com.lanritec.mobileclient.sdk.webview.PmcWebViewClient

internal class PortalWebViewListener(portalLayoutRef: PortalLayout) : PmcWebViewClient() {
    /**
     * portalLayout may be null when read, so every use goes through a null check.
     */
    private val portalLayout by Boxing.of(portalLayoutRef)
    private var loadState = LoadState.IDLE

    override fun onPageFinished(view: WebView, url: String) {
        // Only the first finish after a start is handled, so repeated onPageFinished calls for one
        // load subscribe at most one observer.
        if (loadState != LoadState.STARTED) {
            return
        }
        loadState = LoadState.FINISHED
        Logger.debug(TAG, "Portal WebView loaded")

        // Any other WebView type throws IllegalStateException here, before any state is read.
        check(view is PMCWebView) { "PMCWebView expected, got ${view.javaClass.canonicalName}" }
        portalLayout?.let { layout ->
            val activity =
                layout.activity ?: return Logger.warning(TAG, "Activity not available, navigation load events will not be dispatched.")

            val layoutPlugin = view.plugins["layout"]
                ?: return Logger.warning(TAG, "Layout plugin not available, navigation load events will not be dispatched.")

            // The view model is scoped to the activity, but the observer is bound to the layout's
            // lifecycle, so events wait until the layout is active.
            ViewModelProvider(activity).get(LayoutStateViewModel::class.java).state.let {
                it.observe(layout, NavigationLoadObserver(it, this, layoutPlugin))
            }
        }
            ?: Logger.warning(TAG, "Portal layout not available, navigation load events will not be dispatched.")
    }

    override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
        super.onPageStarted(view, url, bitmap)
        loadState = LoadState.STARTED
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        val statusCode = errorResponse.statusCode
        // A 503 whose reason phrase is exactly "Dummy" is ignored entirely, with no log and no
        // logout.
        if (statusCode == 503 && errorResponse.reasonPhrase == "Dummy") {
            return
        }

        val errorMessage = "HTTP error occurred during loading of Portal WebView with code=$statusCode"

        // Errors on subresources such as images or scripts are logged only; just main-frame
        // failures end the session.
        if (!request.isForMainFrame) {
            Logger.warning(TAG, "$errorMessage but not for main frame, ignoring. [${request.url}]")
            return
        }

        Logger.error(TAG, "$errorMessage for main frame, logging out.")

        // 403 maps to INSUFFICIENT_PERMISSIONS; every other status, for example 500 or 404, maps
        // to PORTAL_ERROR.
        val error = when (statusCode) {
            403 -> BrowserSessionError.INSUFFICIENT_PERMISSIONS
            else -> BrowserSessionError.PORTAL_ERROR
        }
        PegaCoreHolder.getPegaCore().getOidcSession().logout(BrowserSessionException(error))
    }

    private class NavigationLoadObserver(
        val data: LiveData<LayoutState>,
        val listener: PortalWebViewListener,
        val plugin: WebViewPlugin
    ) : Observer<LayoutState> {
        /**
         * The observer fires once: it dispatches events for every navigation item, or warns when
         * there is none, and then always unsubscribes itself.
         */
        override fun onChanged(value: LayoutState?) {
            value?.navigation?.let {
                Logger.debug(TAG, "Dispatching load events for primary navigation items")
                it.items.forEach { item ->
                    plugin.dispatchEvent(CustomEvent("navigationitemload", detail = item.toMap()))
                }
            }
                ?: Logger.warning(TAG, "Navigation model not available, navigation load events will not be dispatched.")
            data.removeObserver(this)
        }
    }

    private enum class LoadState {
        IDLE,
        STARTED,
        FINISHED
    }

    companion object {
        private const val TAG = "PortalWebViewListener"
    }
}
