package com.lanritec.mobileclient.portal

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Plays the WebView's part in loading the portal under Robolectric, where the WebView does not fetch pages: the
 * request goes through the app's WebViewClient (shouldInterceptRequest, on a WebView worker thread) and, if the app
 * lets it through, is fetched with the WebView's cookies and headers; the page's inline `__pms.configure` call is
 * then made as the page's script would.
 */
class Portal(val page: Page) {
    private val webView get() = page.webView
    private val client get() = shadowOf(webView).webViewClient

    /** The URL and headers the app asked the WebView to load. */
    val url: String get() = shadowOf(webView).lastLoadedUrl
    val headers: Map<String, String> get() = shadowOf(webView).lastAdditionalHttpHeaders

    /**
     * The main-frame GET for the portal. The URL and headers are read at call time, so the request
     * follows the last load.
     */
    private val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(this@Portal.url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    /** The WebView's request for the portal page; returns the app's answer (null: the WebView loads it itself). */
    fun intercept(): WebResourceResponse? {
        // The app answers on a worker thread, as a real WebView would call it. The calling thread
        // stays free for Login.await.
        val worker = Executors.newSingleThreadExecutor()
        try {
            val answer = worker.submit<WebResourceResponse?> { client.shouldInterceptRequest(webView, request) }
            // get runs only after the future is done, so the 10-second bound never waits.
            // Login.await sets the wait.
            return Login.await { if (answer.isDone) answer else null }.get(10, TimeUnit.SECONDS)
        } finally {
            // The worker is shut down even when the answer throws, so no thread outlives the call.
            worker.shutdown()
        }
    }

    /** The response headers of the last [fetch]. */
    private var answerHeaders = emptyMap<String, String>()

    /** Loads the page as the WebView does after [intercept] let it through; returns its status and body. */
    fun fetch(): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        // Sends the same headers as the WebView load, plus the cookies the WebView holds for the
        // URL.
        CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
        return try {
            val code = connection.responseCode
            // headerFields has a null key for the status line, which is dropped. Repeated headers
            // are joined with ", ".
            answerHeaders = connection.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(", ") }
            // For status 400 and above the body comes from the error stream. A missing stream
            // gives "".
            code to ((if (code < 400) connection.inputStream else connection.errorStream)?.readBytes()?.decodeToString() ?: "")
        } finally {
            connection.disconnect()
        }
    }

    /** The WebView reports the portal page's HTTP error [code], with the headers of the last [fetch], to the app. */
    fun httpError(code: Int) {
        // The error response carries the headers of the last fetch, so fetch must run first.
        client.onReceivedHttpError(webView, request, WebResourceResponse("text/html", "UTF-8", code, "Error", answerHeaders, null))
        Login.idle()
    }

    /** Runs the page's `__pms.configure(json, null)` with the configuration in [html]. */
    fun configurePage(html: String) {
        // Group 1 is the JSON string literal as written in the page. Parsing it as an array
        // element unescapes it, e.g. `"{\"a\":1}"` becomes `{"a":1}`.
        val literal = CONFIGURE.find(html)?.groupValues?.get(1) ?: error("no configure call in $html")
        configure(JSONArray("[$literal]").getString(0))
    }

    /** `__pms.configure(json, null)` with [json] in the bridge encoding. */
    fun configure(json: String) {
        // configure is reached by reflection, with access forced, as the page's script would call
        // it.
        page.pms.javaClass.getMethod("configure", String::class.java, String::class.java).apply { isAccessible = true }.invoke(page.pms, json, null)
        // Lets the bridge finish the configuration before returning.
        page.idleBridge()
    }

    /** Intercepts, fetches and configures: the portal as the user sees it after login. */
    fun load(): Portal {
        // A non-null answer means the app served the request itself, so the page was never
        // fetched.
        check(intercept() == null) { "the app did not let the portal request through" }
        val (code, html) = fetch()
        check(code == 200) { "portal page answered $code: $html" }
        configurePage(html)
        return this
    }

    companion object {
        /**
         * Matches a double-quoted literal with backslash escapes, followed by `, null)`.
         */
        private val CONFIGURE = Regex("""__pms\.configure\(("(?:[^"\\]|\\.)*"), null\)""")
    }
}
