/*
 * Establishes the WebView's server session before the page talks to the server. It does this by
 * calling the OIDC web-auth URL and copying that response's Set-Cookie headers into the WebView
 * CookieManager. handleRequest checks each server request for a Pega-RULES cookie under a read
 * lock, then takes the write lock to move the shared state from NotEstablished to Established or
 * Failed, and tells observers about failures. While the state is Failed, session requests get a
 * stub 503 page until resetSession or clearSession sets it back to NotEstablished. Errors whose
 * auth header contains invalid_request expire the session, and two methods end the server-side
 * session using the WebView cookies.
 */
package com.lanritec.mobileclient.sdk.webview

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.lanritec.mobileclient.sdk.PegaCoreHolder.pegaCore
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.request.LogOffRequest
import com.lanritec.mobileclient.sdk.utils.AuthErrorHeader
import com.lanritec.mobileclient.sdk.utils.MemoryCookieJar
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.net.ssl.SSLException
import kotlin.concurrent.read
import kotlin.concurrent.write
import okhttp3.Cookie
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class BrowserSession(private val baseCookieJar: MemoryCookieJar) {

    /**
     * Lazy, so CookieManager.getInstance is not called until the first cookie is read or written.
     */
    private val cookieManager by lazy { CookieManager.getInstance() }

    /**
     * A set, so adding the same listener twice keeps only one entry.
     */
    private val observers = mutableSetOf<BrowserSessionErrorListener>()

    /**
     * State belongs to each instance, but it is only changed while holding the write lock of
     * sessionLock.
     */
    private var state: SessionState = SessionState.NotEstablished

    private sealed class SessionState {
        object NotEstablished: SessionState()
        object Established: SessionState()
        class Failed(val error: BrowserSessionError): SessionState()
    }

    companion object {
        /**
         * The lock is in the companion object, so every BrowserSession instance shares it.
         */
        private val sessionLock = ReentrantReadWriteLock()

        private const val TAG = "BrowserSession"
        private const val reAuthQuery = "reAuth"
        private const val trueString = "true"
        private const val setCookies = "Set-Cookie"
        private const val authorizationHeader = "Authorization"
        private const val successCode = 200
        private const val forbiddenCode = 403
        private const val badRequestCode = 400
        private const val unauthorisedCode = 401
        private const val mimeType = "text/html"
        private const val charSet = "UTF-8"
        private const val wwwAuthenticateHeader = "WWW-Authenticate"
        private const val invalidRequestError = "invalid_request"
        private const val mobileAuthDisabledError = "mobile_auth_service_disabled"
    }


    /**
     * Returns null to let the WebView load the request itself, or a stub response when
     * establishing the session failed. A null request, a request to another host, or one with an
     * Authorization header returns null straight away. Example: the state is Failed and there is
     * no Pega-RULES cookie, so a dummy 503 comes back and nothing is retried.
     */
    fun handleRequest(request: WebResourceRequest?): WebResourceResponse? {
        return if (request != null && isSessionRequest(request))
            sessionLock.read {
                if (hasSessionCookies())
                    null
                else {
                    // The cookie is gone although the state says Established, so clearSession
                    // resets the state to NotEstablished and the block below sets up the session
                    // again.
                    if (state is SessionState.Established) {
                        Logger.w(TAG, "Re-establishing browser session, as Pega-RULES cookie is no available")
                        clearSession()
                    }
                    sessionLock.write {
                        // Checked again under the write lock, so only the first waiting thread
                        // makes the network call; the others find Established or Failed.
                        if (state is SessionState.NotEstablished) {
                            Logger.i(TAG, "Establishing browser session for ${request.url} request")
                            state = establishSession()
                            when (val current = state) {
                                is SessionState.Established ->
                                    Logger.i(TAG, "Successfully established browser session")
                                is SessionState.Failed -> {
                                    Logger.e(TAG, "Failed to establish browser session: ${current.error}")
                                    observers.forEach { it.onError(current.error) }
                                }
                                else -> {}
                            }
                        }
                        // A Failed state left by an earlier attempt also gets the stub, because
                        // only resetSession or clearSession allows a retry.
                        if (state is SessionState.Failed)
                            dummyResponse()
                        else
                            null
                    }
                }
            }
        else
            null
    }


    /**
     * Makes a blocking call with authClient on the calling thread, and the caller must close the
     * returned response. It throws IllegalStateException when the server URL or the OIDC URL is
     * null. Set-Cookie values that do not parse against the server URL are dropped.
     */
    internal fun fetchSessionResponse(reAuth: Boolean = false): Response {
        val serverUrl = pegaCore.getServerUrl()
            ?: error("serverURL is null")

        val webAuthUrl = pegaCore.oidcUrl
            ?: error("webAuthUrl is null")

        // setQueryParameter replaces any existing reAuth value with reAuth=true.
        val mobileAuthenticate = if (reAuth) webAuthUrl.newBuilder().setQueryParameter(reAuthQuery, trueString).build() else webAuthUrl

        val httpRequest = Request.Builder().url(mobileAuthenticate).build()
        val response = pegaCore.authClient.newCall(httpRequest).execute()
        response.headers(setCookies)
            .mapNotNull { Cookie.parse(serverUrl, it) }
            .forEach {
                Logger.d(TAG, "Saving '${it.name}' cookie, path: ${it.path}")
                cookieManager.setCookie(serverUrl.toString(), it.toString())
            }
        return response
    }

    //region handling requests
    // a request goes to the server when its URL starts with the server URL stripped of query and fragment
    private fun isServerRequest(request: WebResourceRequest):Boolean {
        val url = request.url.toString()
        // The query and fragment are removed so that a server URL with parameters can still be a
        // prefix of request URLs.
        val serverUrl = pegaCore.getServerUrl()?.newBuilder()?.query(null)?.fragment(null)

        return url.startsWith(serverUrl.toString())
    }

    /**
     * A request that already has an Authorization header never triggers session setup.
     */
    private fun isSessionRequest(request: WebResourceRequest): Boolean =
        isServerRequest(request)  && !hasAuthorizationHeader(request)

    private fun hasAuthorizationHeader(request: WebResourceRequest): Boolean {
        // Header names are compared ignoring case, so "authorization" also matches.
        return request.requestHeaders.any { it.key.equals(authorizationHeader, ignoreCase = true) }
    }
    //endregion



    private fun establishSession(): SessionState {
        // Maps the outcome as follows: 200 gives Established, 403 gives a reason read from the
        // auth error header, 400 or 401 gives SESSION_EXPIRED, and any other code gives
        // INTERNAL_ERROR. SSLException is caught before IOException because it is a subclass of it
        // and would otherwise become NO_CONNECTION. Other exceptions, such as the
        // IllegalStateException for null URLs, propagate, and use closes the response.
        return try {
            fetchSessionResponse().use { response ->
                if (response.code != successCode)
                    // Logged before the when block; logging reads the body, and after that only
                    // the status code is used.
                    logEstablishFailure(response)
                when (response.code) {
                    successCode -> SessionState.Established
                    forbiddenCode -> SessionState.Failed(errorFrom(response))
                    badRequestCode, unauthorisedCode -> SessionState.Failed(BrowserSessionError.SESSION_EXPIRED)
                    else -> SessionState.Failed(BrowserSessionError.INTERNAL_ERROR)
                }
            }
        } catch (e: SSLException) {
            SessionState.Failed(BrowserSessionError.SECURE_CONNECTION)
        } catch (e: IOException) {
            SessionState.Failed(BrowserSessionError.NO_CONNECTION)
        }
    }

    /**
     * Only a Failed state is reset, so a retry can happen without dropping any cookies;
     * Established and NotEstablished stay as they are.
     */
    fun resetSession() {
        sessionLock.write {
                if (state is SessionState.Failed) {
                    Logger.d(TAG, "Resetting browser session status")
                    state = SessionState.NotEstablished
                }
        }
    }

    /**
     * Removes the jar's cookies that match "Pega-Services" and every WebView cookie;
     * removeAllCookies with a null callback does not report when it finishes.
     */
    fun clearSession() {
        sessionLock.write {
            Logger.d(TAG, "Clearing browser session local data")
            state = SessionState.NotEstablished
            baseCookieJar.removeCookiesMatching("Pega-Services")
            cookieManager.removeAllCookies(null)
        }
    }

    /**
     * A case-sensitive substring check on the whole cookie string; when there is no cookie, the
     * result is false.
     */
    private fun hasPegaRulesCookie(manager: CookieManager, url: String): Boolean =
        manager.getCookie(url)?.contains("Pega-RULES", ignoreCase = false) ?: false

    private fun hasSessionCookies() =
        pegaCore.standardUrl.toString().removeSuffix("/").let {
            hasPegaRulesCookie(cookieManager, it) || hasPegaRulesCookie(cookieManager, "$it/")
        }

    // creating a dummy response
    private fun dummyResponse(): WebResourceResponse =
        WebResourceResponse(
            mimeType,
            charSet,
            ByteArrayInputStream("<!doctype html>".toByteArray())
        ).apply {
            // The 503 status is what DefaultWebViewListener.onReceivedHttpError turns into a
            // no-connection error screen.
            setStatusCodeAndReasonPhrase(503, "Dummy")
        }

    fun addObserver(observer: BrowserSessionErrorListener): Boolean = observers.add(observer)
    fun removeObserver(observer: BrowserSessionErrorListener): Boolean = observers.remove(observer)

    /**
     * Headers are copied into a case-insensitive sorted map so lookups ignore case.
     * WWW-Authenticate is used first, and the auth error header is the fallback.
     */
    fun isAuthFailure(response: WebResourceResponse): Boolean =
        response.responseHeaders.toSortedMap(String.CASE_INSENSITIVE_ORDER).let {
            val authHeader = it[wwwAuthenticateHeader] ?: it[AuthErrorHeader.authErrorHeaderName()]
            handleHttpError(response.statusCode,authHeader)
        }

    /**
     * Only a case-sensitive invalid_request substring counts as a failure, and statusCode is only
     * logged. Example: Bearer error="invalid_request" returns true and expires the session, while
     * a null header returns false.
     */
    fun handleHttpError(statusCode: Int?= null, wwwAuthenticate: String?): Boolean {
        val isAuthFailure = wwwAuthenticate?.contains(invalidRequestError,ignoreCase = false) == true
        if (isAuthFailure)
            expireSession()
        Logger.d(TAG, "HTTP error occurred: ${statusCode ?: ""} ${wwwAuthenticate ?: ""}")
        return isAuthFailure
    }

    /**
     * Only an exact header value of mobile_auth_service_disabled or invalid_request gives
     * MOBILE_AUTHSERVICE_DISABLED; a missing or different value gives INSUFFICIENT_PERMISSIONS.
     */
    private fun errorFrom(response: Response): BrowserSessionError =
        when (response.header(AuthErrorHeader.authErrorHeaderName())) {
            mobileAuthDisabledError, invalidRequestError -> BrowserSessionError.MOBILE_AUTHSERVICE_DISABLED
            else -> BrowserSessionError.INSUFFICIENT_PERMISSIONS
        }

    private fun logEstablishFailure(response: Response) {
        val authError = response.header(AuthErrorHeader.authErrorHeaderName()) ?: ""
        Logger.d(TAG, "Establish browser session request failed: ${response.code}, $authError")
        response.body?.string()?.let { Logger.d(TAG, "Failed response body: $it") }
    }

    /**
     * Cookies and state are cleared before observers are told, so listeners already see the
     * cleared session.
     */
    private fun expireSession() {
        Logger.d(TAG, "Browser session expired")
        clearSession()
        observers.forEach { it.onError(BrowserSessionError.SESSION_EXPIRED) }
    }

    /**
     * Returns null without any network call when the WebView has no cookies for standardUrl.
     * Otherwise it makes a blocking call on a new OkHttpClient, and the caller owns the response.
     */
    fun sendLogOffRequest(): Response? {
        Logger.i(TAG, "Killing browser session on the server side")
        val serverUrl = pegaCore.standardUrl ?: error("Required value was null.")
        val cookies = cookieManager.getCookie(serverUrl.toString());
        return if (cookies == null) {
            Logger.w(TAG, "No cookie found for ${serverUrl}, skipping log off request");
            return null
        }
        else{
            Logger.d(TAG, "Sending log off request to $serverUrl");
            val request = LogOffRequest(serverUrl , cookies).build()
            OkHttpClient().newCall(request).execute()
        }
    }

    /**
     * Sends a blocking GET to standardUrl/logout using a new client whose cookie jar is
     * WebViewCookieJar.
     */
    fun killServerSession(): Response {
        Logger.d(TAG, "Killing constellation browser session on the server side. Sending log out request")
        val logoutRequest =
            Request.Builder().url(pegaCore.standardUrl?.newBuilder()?.addPathSegment("logout")?.build() ?: error("Required value was null.")).build()
        return OkHttpClient().newBuilder().cookieJar(WebViewCookieJar()).build().newCall(logoutRequest).execute()
    }
}
