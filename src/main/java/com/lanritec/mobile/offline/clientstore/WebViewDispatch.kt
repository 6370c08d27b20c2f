/*
 * Runs the block on the main dispatcher in the view's parent component scope; a view that is not a
 * PMCWebView, or has no parent component, runs nothing.
 */
package com.lanritec.mobile.offline.clientstore

import android.webkit.WebView
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dispatches given block to the UI thread.
 */
fun dispatchOnMain(view: WebView, block: (WebView) -> Unit) {
    dispatchOnMainThread(view, block)
}

private fun dispatchOnMainThread(view: WebView, block: (WebView) -> Unit) {
    (view as? PMCWebView)?.parentComponent?.launch(Dispatchers.Main) { block(view) }
}
