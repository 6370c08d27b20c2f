/*
 * Bridges OkHttp's cookie handling to the process-wide WebView CookieManager, so HTTP calls made
 * through OkHttp and pages loaded in the WebView see the same cookies. Reads come from the
 * manager's cookie string for the request URL. Writes store each response cookie for the response
 * URL.
 */
package com.lanritec.mobileclient.sdk.webview

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * CookieJar that forwards cookies to and from the WebView.
 */
internal class WebViewCookieJar : CookieJar {
    private val cookieManager = CookieManager.getInstance()

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val urlString = url.toString()
        val cookie = cookieManager.getCookie(urlString)
        // The manager returns one header-style string such as "a=1; b=2". It is split on ";" and
        // trailing empty pieces are dropped. Each piece is parsed against the URL, and pieces that
        // fail to parse are skipped. A null string yields an empty list.
        return cookie?.split(";".toRegex())?.dropLastWhile { it.isEmpty() }?.mapNotNull { Cookie.parse(url, it) } ?: emptyList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val urlString = url.toString()
        cookies.forEach { cookieManager.setCookie(urlString, it.toString()) }
    }
}
