package com.lanritec.mobileclient.sdk.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A listener registered with [ListenerWebViewClient]; besides the WebViewClient callbacks it is told
 * about URI loads, progress and file chooser requests. By default it handles none of them.
 */
abstract class PmcWebViewClient : WebViewClient() {

    /**
     * Returns true when this listener has taken over loading of [uri].
     */
    open fun shouldOverrideUri(view: WebView?, uri: Uri?): Boolean = false

    /**
     * Does nothing by default. newProgress is the page load percentage, from 0 to 100.
     */
    open fun onProgressChanged(view: WebView, newProgress: Int) {}

    /**
     * Returns true when this listener answers the file chooser request through [filePathCallback].
     */
    open fun handleFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean = false
}
