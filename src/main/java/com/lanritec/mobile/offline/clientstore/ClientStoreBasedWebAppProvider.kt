/*
 * Serves a WebView's requests to the configured server host from items synchronized into the
 * client store, so pages can load without the network. One shared instance is created lazily and
 * registers itself as a store listener and as an authentication listener. Its cached item list is
 * loaded on first use, cleared when authentication fails, and rebuilt after a complete, successful
 * sync; each rebuild also refreshes the preload links injected into served HTML. The client from
 * createWebViewClient sends same-host requests to resolveResponse, which returns a stored file or
 * inline content, an empty local 404 or 200, or null so the WebView asks the server.
 * getMainPageUrl builds the start URL from the entry-point item.
 */
package com.lanritec.mobile.offline.clientstore

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.storage.SynchronizationItemKey
import com.lanritec.mobile.offline.clientstore.storage.dao.mimeType
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.components.InAppError
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.AuthenticationListener
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import com.lanritec.mobileclient.sdk.utils.Version
import com.lanritec.mobileclient.sdk.webview.PMCWebView
import com.lanritec.mobileclient.sdk.webview.PmcWebViewClient
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.net.URLDecoder
import java.util.Locale
import javax.inject.Inject

class ClientStoreBasedWebAppProvider : ClientStoreListener {
    /**
     * The handle is already URL-decoded, and main marks an APP-RESOURCE-ENTRY-POINT item.
     * loadItems keeps only items where at least one of fileReferenceId and content is non-null.
     */
    data class ItemReference(val handle: String, val fileReferenceId: String?, val content: String?, val main: Boolean)

    companion object {
        private const val TAG = "ClientStoreBasedWebAppProvider"

        /**
         * The default lazy mode is synchronized, so the instance is built once even under
         * concurrent first access. Building it runs init, which injects the service and registers
         * both listeners.
         */
        private val instanceHolder = lazy { ClientStoreBasedWebAppProvider() }

        val instance: ClientStoreBasedWebAppProvider
            get() = instanceHolder.value

        /** When set, resources missing from the client store are reported and may be answered locally instead of by the server. */
        var fallbackEnabled = false

        /** Together with a supported server version, lets missing resources be answered locally with a 404. */
        var useCache = true
    }

    /**
     * This is assigned by injectComponent in init, which must run before addListener. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var clientStoreManagerService: ClientStoreManagerService

    private val pageIndex = ResourcePreloader()

    /**
     * This locks on the provider, not on the listener object, so it shares one monitor with every
     * other access to cachedItems. Once cleared, lookups in resolveResponse miss until the next
     * reload; only getMainPageUrl reloads an empty list.
     */
    private val authenticationListener = @Suppress("ObjectLiteralToLambda") object : AuthenticationListener {
        override fun onFailure(session: AuthenticationSession, e: Throwable?) {
            synchronized(this@ClientStoreBasedWebAppProvider) {
                cachedItems.clear()
            }
        }
    }

    init {
        ClientStoreHolder.component.injectComponent(this)

        clientStoreManagerService.addListener(this)

        PegaCoreHolder.pegaCore.getOidcSession().addListener(authenticationListener)
    }

    /**
     * A null server version counts as unsupported; otherwise the version must be at least 8.4.0.
     */
    private fun isSupportedVersion(): Boolean {
        val version = PegaCoreHolder.pegaCore.getVersion()

        return version != null && version >= Version(8, 4, 0)
    }

    private fun extractExtension(handle: String): String {
        val scheme = handle.toHttpUrlOrNull()?.scheme ?: ""
        val withoutScheme = handle.substring((scheme + "://").length, handle.length)
        val pathIndex = withoutScheme.indexOf("/")

        val path = if (pathIndex != -1) {
            withoutScheme.substring(pathIndex, withoutScheme.length)
        } else {
            ""
        }

        val extensionIndex = path.indexOf('.')

        return if (extensionIndex != -1) {
            path.substring(extensionIndex, path.length)
        } else {
            ""
        }
    }

    /**
     * This asks for every key of three item types. It drops items with neither a file nor inline
     * content and decodes handles as UTF-8 so they can be compared with decoded request URLs.
     */
    private fun loadItems() =
        clientStoreManagerService.getItems(
            listOf(
                SynchronizationItemKey("APP-RESOURCE", "*"),
                SynchronizationItemKey("APP-RESOURCE-ENTRY-POINT", "*"),
                SynchronizationItemKey("harness", "*")
            )
        )
            .asSequence()
            .filter { it.fileReferenceId != null || it.content != null }
            .map {
                ItemReference(
                    URLDecoder.decode(it.handle, "UTF-8"),
                    it.fileReferenceId,
                    it.content,
                    it.type == "APP-RESOURCE-ENTRY-POINT"
                )
            }
            .toList()

    /**
     * pageIndex adds the preload markup to the head. Kotlin's toByteArray() encodes as UTF-8,
     * which matches the declared encoding.
     */
    @Suppress("DEPRECATION")
    private fun buildHtmlResponse(htmlContent: String): WebResourceResponse {
        val content = pageIndex.injectHead(htmlContent).toByteArray()
        val inputStream = ByteArrayInputStream(content)

        return WebResourceResponse("text/html", "UTF-8", inputStream)
    }

    /**
     * lazy(this) takes the provider's monitor, so the first load cannot interleave with
     * reloadItems or a clear. reloadItems refills this same list instance.
     */
    private val cachedItems: MutableList<ItemReference> by lazy(this) {
        loadItems().toMutableList()
    }

    private fun resolveResponse(webView: WebView?, request: WebResourceRequest?, nonOscoThread: Boolean): WebResourceResponse? {
        // With a null request the decoded text is the string "null", which matches no handle.
        val requestUrl = URLDecoder.decode(request?.url.toString(), "UTF-8")

        val requestUrlLower = requestUrl.lowercase(Locale.getDefault())
        // Matching is a case-insensitive suffix test, and the first item in list order wins. A
        // request for ".../prweb/app/main.js" matches a handle "app/main.js", and also a shorter
        // handle such as "main.js" if that comes first.
        var found = synchronized(this) {
            cachedItems.find { requestUrlLower.endsWith(it.handle.lowercase(Locale.getDefault())) }
        }

        if (found == null) { // Locale handler
            if (requestUrl.contains("operator/locale.js")) { // load resource not found by url
                // A missing requestor page, null content or a missing pyUseLocale key all fall
                // back to "en_us".
                val requestorLocale = try {
                    val requestor = requireNotNull(clientStoreManagerService.getItem("SYSTEMPAGE", "Code-Pega-Requestor!pxRequestor").content)
                    val useLocale = JSONObject(requestor).getString("pyUseLocale")

                    if (useLocale.isNullOrEmpty()) "en_us" else useLocale.lowercase(Locale.getDefault())
                } catch (ex: Exception) {
                    Logger.warning(TAG, "Could not load requestor locale property, so use default en_us")

                    "en_us"
                }

                // For pyUseLocale "EN_GB" this looks for a handle ending in
                // "operator/locale.js?locale=en_gb". If none is found, the next step takes any
                // stored locale variant.
                found = synchronized(this) { cachedItems.find {
                    it.handle.lowercase(Locale.getDefault()).endsWith("operator/locale.js?locale=$requestorLocale")
                } }

                if (found == null) {
                    found = synchronized(this) { cachedItems.find { it.handle.lowercase(Locale.getDefault()).contains("operator/locale.js?locale=") } }
                }

                Logger.debug(TAG, "Requestor Locale: '$requestorLocale' ${found?.let { ", will be loaded resource ${it.handle}" } ?: ", corresponding resource not found."}")
            }
        }

        // Further extensions for handle processing (by url internal parsing instead of including file directly)
        val httpUrl = requestUrl.toHttpUrlOrNull()

        if (found == null && httpUrl != null && httpUrl.pathSize > 0) {
            // This is an exact, case-sensitive match. className=Work- with harnessName=Perform
            // looks up the handle "Work-!Perform".
            if (httpUrl.queryParameter("className") != null && httpUrl.queryParameter("harnessName") != null) {
                found = synchronized(this) { cachedItems.find { it.handle == "${httpUrl.queryParameter("className")}!${httpUrl.queryParameter("harnessName")}" } }
            }

            if (found == null) {
                // The three listed actions are compared without case, and each is answered with
                // the stored Work-!pzPMCHarnessShell harness.
                if ("@baseclass.doUIAction" == httpUrl.queryParameter("pyActivity") && httpUrl.queryParameter("action") != null) {
                    val actionsSupported = arrayOf("openAssignment", "createNewWork", "openWorkByHandle")

                    if (actionsSupported.any { it.equals(httpUrl.queryParameter("action"), true) }) {
                        found = synchronized(this) { cachedItems.find { it.handle == "Work-!pzPMCHarnessShell" } }
                    }
                }
            }
        }

        val message: String

        if (found == null) {
            // When fallback is off, a miss is only logged, and null lets the WebView fetch from
            // the server.
            if (fallbackEnabled) {
                val offlineModeValue = useCache && isSupportedVersion()
                val faviconIco = requestUrl.lowercase(Locale.getDefault()).endsWith("favicon.ico")
                // A favicon miss is answered with 200 and is not logged or shown as an error;
                // every other miss is logged and gets 404.
                val code = if (!faviconIco) {
                    val missMessage = "ClientStore MISS for $requestUrl and nonOscoWebView=$nonOscoThread."

                    Logger.error(TAG, "$missMessage Resource is not packaged and cannot be ignored!")

                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        webView?.let { dispatchOnMain(it, WebViewStateLogger(missMessage)) }
                    }

                    // The error screen appears only when the 404 is actually returned locally,
                    // which is the same condition used below.
                    if (offlineModeValue && !nonOscoThread) {
                        showMissingResourcesError(webView)
                    }

                    404
                } else {
                    200
                }

                // && binds tighter than ||, so this reads (offline && !nonOscoThread) || favicon.
                // The favicon is always answered locally here, while other misses go to the server
                // unless offline mode applies.
                if (offlineModeValue && !nonOscoThread || faviconIco) {
                    Logger.debug(TAG, "ClientStore will throw $code.")

                    // The body is empty, and the MIME type comes from the extension, which may
                    // still carry the query string.
                    return WebResourceResponse(MimeTypeResolver.getMimeType(extractExtension(requestUrl)), "UTF-8", code,
                        if (faviconIco) "OK" else "Not Found", mapOf(), ByteArrayInputStream("".toByteArray()))
                }

                message = "ClientStore will request to server."
            } else {
                message = "ClientStore MISS for $requestUrl."
            }
        } else {
            message = "ClientStore HIT for $requestUrl"
        }

        Logger.debug(TAG, message)

        return found?.let {
            val htmlContent = if (it.fileReferenceId != null) {
                val file = clientStoreManagerService.getItemFile(it.fileReferenceId)
                val mimeType = file.mimeType

                // Non-HTML files are streamed unchanged. Fonts get an explicit 200 and a seven-day
                // Cache-Control header, and other types use the constructor without status or
                // headers.
                if (mimeType != "text/html") {
                    return@let if(pageIndex.isFontMimeType(mimeType)){
                        WebResourceResponse(
                            mimeType,
                            "UTF-8",
                            200,
                            "OK",
                            mapOf("Cache-Control" to "max-age=604800"), // Cache for 7 days
                            FileInputStream(file)
                        )
                    }else
                        WebResourceResponse(mimeType, "UTF-8", file.inputStream())
                }

                // HTML files are read fully as UTF-8 text so the preload head can be injected.
                file.readText()
            } else {
                // This holds because loadItems keeps only items with a file reference or with
                // content.
                it.content!!
            }

            buildHtmlResponse(htmlContent)
        }
    }

    @Suppress("DEPRECATION", "MemberVisibilityCanBePrivate")
    private fun showMissingResourcesError(webView: WebView?) {
        if (webView == null) return

        // Any WebView that is not a PMCWebView throws ClassCastException here. The retry button is
        // bound to RetryErrorAction::invoke.
        webView as PMCWebView

        webView.parentComponent.showError(InAppError(
            InAppError.Icon.MISSING_RESOURCES,
            webView.context.getString(R.string.message_resource_missing),
            webView.context.getString(R.string.error_button_try_again),
            action = RetryErrorAction::invoke
        ))
    }

    @Synchronized
    private fun reloadItems() {
        // If the list was never loaded, clear() first triggers the lazy load, so loadItems runs
        // twice on that call.
        cachedItems.clear()
        cachedItems.addAll(loadItems())
        // Preload links are rebuilt from the new item set, so HTML served later references current
        // resources.
        pageIndex.buildPreloadLinks(cachedItems)
    }

    override fun onStarted() {
    }

    override fun onFailed() {
    }

    override fun onStopped() {
    }

    override fun onSucceeded(inProgress: Boolean, syncSnapshot: SyncSnapshot?) {
        // Partial snapshots, and those whose last event was not SUCCEEDED, leave the cache
        // unchanged. The extra lock is re-entrant with @Synchronized.
        if (syncSnapshot != null && syncSnapshot.complete && syncSnapshot.lastEvent == ClientStoreManagerService.LastEvent.SUCCEEDED) {
            synchronized(this) {
                reloadItems()
            }
        }
    }

    override fun onProgress(progress: Double, fileCount: Int) {
    }

    fun createWebViewClient(): PmcWebViewClient {
        return object : PmcWebViewClient() {
            /**
             * This belongs to each client and never resets. After one NONOSCOThread URL, every
             * later same-host request is resolved as nonOsco, which suppresses local 404s and the
             * error screen.
             */
            private var loggedNonOsco = false

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val removeFirstString = URLDecoder.decode(request?.url.toString(), "UTF-8")
                val nonOscoThread = removeFirstString.contains("NONOSCOThread")

                fun logNonOscoThread() {
                    if (nonOscoThread && !loggedNonOsco) {
                        loggedNonOsco = true

                        Logger.info(TAG, "Setting nonOscoWebView because of url=$removeFirstString")
                    }
                }

                // Requests carrying the marker, or going to a host other than the server URL's,
                // get the default handling. A null server URL sends every request there unless the
                // request host is also null.
                return if (nonOscoThread || PegaCoreHolder.pegaCore.getServerUrl()?.host != request?.url?.host) {
                    logNonOscoThread()

                    super.shouldInterceptRequest(view, request)
                } else {
                    // The marker is absent in this branch, so the sticky flag rather than the
                    // per-request one decides nonOsco handling.
                    resolveResponse(view, request, loggedNonOsco)
                }
            }
        }
    }

    fun getMainPageUrl(): String =
        synchronized(this) {
            // This reloads an emptied list, for example after an authentication failure cleared
            // it.
            if (cachedItems.isEmpty()) {
                reloadItems()
            }

            val baseUrl = PegaCoreHolder.pegaCore.getServerUrl()
                ?: throw IllegalStateException("Application base URL not configured")

            // The first entry-point item is used; without one the WebView is pointed at
            // about:blank.
            val mainPage = cachedItems.find { it.main }?.handle

            if (mainPage == null) {
                Logger.error(TAG, "No main page in ClientStore")

                "about:blank"
            } else {
                // The handle is appended as a single encoded path segment after the base URL's
                // path.
                baseUrl.newBuilder()
                    .addPathSegment(mainPage)
                    .build()
                    .toString()
            }
        }
}
