package com.lanritec.mobileclient.sdk.webview

import com.lanritec.mobileclient.sdk.utils.MemoryCookieJar

/**
 * Owns the browser session shared by every WebView of the app; listeners are told about browser
 * session errors.
 */
class WebViewManager(cookieJar: MemoryCookieJar) {

    /**
     * There is one session per manager, so every WebView using this manager shares its cookie jar.
     */
    internal val browserSession = BrowserSession(cookieJar)

    /**
     * Both methods return whatever the browser session's observer list reports.
     */
    fun addListener(listener: BrowserSessionErrorListener): Boolean = browserSession.addObserver(listener)

    fun removeListener(listener: BrowserSessionErrorListener): Boolean = browserSession.removeObserver(listener)

    /**
     * Lets a failed browser session be established again by the next session request.
     */
    fun resetSession() {
        browserSession.resetSession()
    }
}
