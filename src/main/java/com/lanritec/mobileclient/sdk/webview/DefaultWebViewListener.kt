/*
 * Handles WebView events for the SDK's web view. File chooser requests are answered from a
 * coroutine through an attachment-picking fragment. Overridden URIs are loaded with a
 * Pega-Channel-Id header. Main-frame load errors and HTTP 503 responses, which is the status of
 * BrowserSession's stub page, show an in-app no-connection error. The error's retry action resets
 * the browser session and reloads the page. After each page loads, a JavaScript bridge is set up
 * if needed and pull-to-refresh is stopped.
 */
package com.lanritec.mobileclient.sdk.webview

import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.lanritec.mobileclient.sdk.PegaCore
import com.lanritec.mobileclient.sdk.R
import com.lanritec.mobileclient.sdk.components.InAppError
import com.lanritec.mobileclient.sdk.documents.pick.AttachmentChooserFragment
import com.lanritec.mobileclient.sdk.log.Logger
import kotlinx.coroutines.launch

internal class DefaultWebViewListener(private val pegaCore: PegaCore) : PmcWebViewClient() {

    /**
     * Returns true at once to take over the chooser, and the callback is answered later from the
     * coroutine. It receives null when picking throws.
     */
    override fun handleFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        val allowMultiple = fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        pegaCore.getScope().launch {
            val files = try {
                // Assumes the WebView context is an AppCompatActivity; a failed cast is caught
                // below and becomes null.
                AttachmentChooserFragment.newInstance(allowMultiple).pick((webView.context as AppCompatActivity).supportFragmentManager)
            } catch (e: Exception) {
                Logger.e("DefaultWebViewListener", "Failed to get file upload data", e)
                null
            }
            filePathCallback.onReceiveValue(files?.second)
        }
        return true
    }

    /**
     * WebResourceError.errorCode needs API level M, so older devices report "?".
     */
    private fun errorCodeOf(error: WebResourceError): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) error.errorCode.toString() else "?"

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        Logger.e("DefaultWebViewListener", "Error during loading page for request: ${request.url}, error: ${errorCodeOf(error)}")
        // Errors on subresources are only logged.
        if (request.isForMainFrame) {
            showNoConnectionError(view as PMCWebView, request)
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        Logger.e("DefaultWebViewListener", "Error during loading web resource, code: ${errorResponse.statusCode}, reason: ${errorResponse.reasonPhrase}, url: ${request.url}")
        if (errorResponse.statusCode == 503) {
            showNoConnectionError(view as PMCWebView, request)
        }
    }

    override fun shouldOverrideUri(view: WebView?, uri: Uri?): Boolean {
        if (view != null && uri != null) {
            // Returning true tells the WebView that this load is handled here.
            view.loadUrl(uri.toString(), mapOf("Pega-Channel-Id" to pegaCore.channelId))
            return true
        } else {
            return false
        }
    }

    private fun showNoConnectionError(webView: PMCWebView, request: WebResourceRequest) {
        // The retry action calls resetSession first, which clears a Failed state so the reload
        // tries to establish the session again.
        val error = InAppError(
            InAppError.Icon.NO_CONNECTION,
            webView.context.getString(R.string.error_message_no_connection),
            webView.context.getString(R.string.error_button_try_again),
            WebErrorException(request),
            action = {
                pegaCore.webViewManager.resetSession()
                webView.clearView()
                webView.reload()
            }
        )
        webView.parentComponent.showError(error)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // The bridge is set up only when window.pms is undefined and window.__bridge exists; the
        // string returned by init() is then evaluated, and the result is ignored.
        view.evaluateJavascript("""
            if (window.pms == undefined) {
                if (window.__bridge) {
                    eval(window.__bridge.init());
                }
            }
            """.trimIndent(), null)
        // Assumes the view is a PMCWebView so its parent's refresh indicator can be stopped.
        val swipeRefreshLayout = (view as PMCWebView).parentComponent.swipeRefreshLayout
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }
}
