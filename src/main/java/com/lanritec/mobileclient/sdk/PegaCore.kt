/*
 * Keeps the SDK's shared runtime state: HTTP clients, a cookie store, the web view manager,
 * preferences, lifecycle observers and server settings that setters supply after construction. The
 * base client, authClient and WebViewManager all get the same MemoryCookieJar, and authClient adds
 * auth headers plus a refresh authenticator bound to oidcSession. oidcUrl, standardUrl and restUrl
 * rebuild their URL from serverUrl, version, appId and tenantHash on every read, so setter changes
 * apply at once.
 */
package com.lanritec.mobileclient.sdk

import android.webkit.WebSettings
import androidx.lifecycle.Lifecycle
import com.lanritec.mobileclient.sdk.observers.AppPluginsProvider
import com.lanritec.mobileclient.sdk.observers.LifecycleObserverRegistry
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import com.lanritec.mobileclient.sdk.oidc.interceptor.AuthHeaderInterceptor
import com.lanritec.mobileclient.sdk.oidc.interceptor.RefreshAuthenticator
import com.lanritec.mobileclient.sdk.oidc.interceptor.UserAgentInterceptor
import com.lanritec.mobileclient.sdk.notifications.PushNotifications
import com.lanritec.mobileclient.sdk.storage.KeyValueStore
import com.lanritec.mobileclient.sdk.storage.PreferencesStore
import com.lanritec.mobileclient.sdk.storage.SecureStorage
import com.lanritec.mobileclient.sdk.utils.HeaderInterceptor
import com.lanritec.mobileclient.sdk.utils.MemoryCookieJar
import com.lanritec.mobileclient.sdk.utils.Version
import com.lanritec.mobileclient.sdk.webview.WebViewManager
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import net.sqlcipher.database.SQLiteDatabase
import splitties.init.appCtx

class PegaCore {
    private val defaultUserAgent: String = WebSettings.getDefaultUserAgent(appCtx)

    /**
     * Built from context while the object is constructed, so job is still null then and the scope
     * only gets the Dispatchers.Main dispatcher.
     */
    private val scope: CoroutineScope = CoroutineScope(context)

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this runs after scope is
     * built. SQLCipher's native code has to be loaded before any encrypted database is opened.
     */
    init {
        // Load the SQLCipher native libraries
        SQLiteDatabase.loadLibs(appCtx)
    }

    /**
     * The value is computed on first read and then cached, so later plugin declarations are not
     * reflected. With no non-empty declarations the suffix is "()".
     */
    val fullUserAgent: String by lazy {
        "$defaultUserAgent PegaMobile/8.6.302 ${pluginSummary}"
    }

    val cookieJar = MemoryCookieJar()
    private val okHttpClient: OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor())
            .connectTimeout(60L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .cookieJar(cookieJar)
            .build()

    private val oidcSession : AuthenticationSession = AuthenticationSession()

    /**
     * newBuilder keeps the base interceptor, timeouts and cookie jar, then adds HeaderInterceptor
     * and AuthHeaderInterceptor in that order. OkHttp consults the RefreshAuthenticator when a
     * response demands authentication.
     */
    val authClient: OkHttpClient = okHttpClient.newBuilder()
        .addInterceptor(HeaderInterceptor())
        .addInterceptor(AuthHeaderInterceptor())
        .authenticator(RefreshAuthenticator(oidcSession))
        .build();

    val webViewManager: WebViewManager = WebViewManager(cookieJar)

    val lifecycleObservers = LifecycleObserverRegistry()
    val preferences = PreferencesStore(appCtx, "pega.core.prefs")
    val publicPreferences: KeyValueStore = SecureStorage(appCtx, "PUBLIC")

    /**
     * Reading any lateinit property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var portal: String
    lateinit var navigationRule: String
    private var serverUrl: HttpUrl? = null
    private var version: Version? = null
    private var tenantHash: String? = null
    private var ready: Boolean = false
    private var token: String? = null
    private var job: Job? = null
    lateinit var accessGroup: String
    lateinit var bundledAccessGroup: String
    lateinit var channelId: String
    private var appId: String? = null
    private var attached = false

    // Non-empty declarations of all app plugins, in parentheses
    private val pluginSummary: String
        get() = AppPluginsProvider.default.appPlugins
            .filter { it.declarationSources.isNotEmpty() }
            .flatMap { plugin -> plugin.declarationSources }
            .flatMap { it() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(prefix = "(", postfix = ")")

    /**
     * Null until setServerUrl is given a value; the path steps are appended in this order.
     */
    val oidcUrl: HttpUrl?
        get() = serverUrl?.newBuilder()
            ?.let { applyAuthScheme(it) }
            ?.let { applyAppPath(it) }
            ?.let { applyMobileFlag(it) }
            ?.let { applyTenantHash(it, true) }
            ?.build()

    /**
     * Example: with version 8.5, appId a and tenant t, oidcUrl appends PRAuth, app, a, mobile, t
     * and !STANDARD after the server path. This getter appends the same segments without mobile.
     */
    val standardUrl: HttpUrl?
        get() = serverUrl?.newBuilder()
            ?.let { applyAuthScheme(it) }
            ?.let { applyAppPath(it) }
            ?.let { applyTenantHash(it, true) }
            ?.build()

    /**
     * Only PRRestService and the tenant hash are appended, with no auth scheme, no app path and no
     * "!STANDARD".
     */
    val restUrl: HttpUrl? get() = serverUrl?.newBuilder()?.addPathSegment("PRRestService")?.let { applyTenantHash(it) }?.build()

    // Adds the encoded tenant hash, followed by "!STANDARD" when clear is set
    private fun applyTenantHash(
        builder: HttpUrl.Builder, clear: Boolean = false
    ): HttpUrl.Builder {
        // A null or blank hash adds nothing. URLEncoder turns "/" into %2F, so the hash stays one
        // segment even though addEncodedPathSegments splits on slashes; for example, "t/1" adds
        // "t%2F1".
        tenantHash
            ?.takeUnless { it.isBlank() }
            ?.let { URLEncoder.encode(it, "UTF-8") }
            ?.also { builder.addEncodedPathSegments(it) }
            ?.takeIf { clear }
            ?.also { builder.addEncodedPathSegment("!STANDARD") }

        return builder
    }

    private fun applyAuthScheme(builder: HttpUrl.Builder): HttpUrl.Builder {
        // A null version makes the comparison null, which is not equal to true, so PRMobileOAuth2
        // is chosen. Versions 8.3.0 and above get PRAuth.
        val scheme = when {
            version?.let { it >= Version(8, 3, 0) } == true -> "PRAuth"
            else -> "PRMobileOAuth2"
        }

        builder.addPathSegment(scheme)

        return builder
    }

    private fun applyMobileFlag(builder: HttpUrl.Builder): HttpUrl.Builder {
        // A null version, or one below 8.3.0, leaves the builder unchanged.
        when {
            version?.let { it >= Version(8, 3, 0) } == true -> builder
                .addPathSegments("mobile")
        }
        return builder
    }

    private fun applyAppPath(builder: HttpUrl.Builder): HttpUrl.Builder {
        // A null or blank app id adds nothing. Otherwise the id is form-encoded after "app", so
        // "my app" becomes my+app.
        appId
            ?.takeUnless(String::isBlank)
            ?.let { "app/${URLEncoder.encode(it, "UTF-8")}/" }
            ?.also { builder.addEncodedPathSegments(it) }
        return builder
    }

    fun getServerUrl(): HttpUrl? = serverUrl
    fun getVersion(): Version? = version
    fun getTenantHash(): String? = tenantHash
    fun getOidcSession(): AuthenticationSession = oidcSession
    fun getOkHttpClient(): OkHttpClient = okHttpClient
    fun getToken(): String? = token
    fun getJob(): Job? = job
    fun getAppId(): String? = appId
    fun isAttached(): Boolean = attached
    fun isReady(): Boolean = ready
    fun getScope(): CoroutineScope = scope

    fun setVersion(version: Version?) {
        this.version = version
    }

    fun setTenantHash(tenantHash: String?) {
        this.tenantHash = tenantHash
    }

    fun setJob(job: Job?) {
        this.job = job
    }

    fun setAppId(appId: String?) {
        this.appId = appId
    }

    fun setServerUrl(serverUrl: HttpUrl?) {
        // Stored as a rebuilt copy with query(null) applied, so URLs derived from it never carry
        // that part of the value passed in.
        this.serverUrl = serverUrl?.newBuilder()?.query(null)?.build()
    }

    /**
     * Only a non-null token is registered for push notifications. Passing null just clears the
     * stored token.
     */
    fun setToken(token: String?) {
        this.token = token
        token?.let { PushNotifications.register(it) }
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun attachLifecycle(lifecycle: Lifecycle) {
        attached = true
        lifecycleObservers.attachObservers(lifecycle)
    }

    fun detachLifecycle() {
        // PegaCoreProvider calls this right after constructing the core.
        lifecycleObservers.registerPlugins()
    }

    /**
     * scope was built once from this getter while job was null, so a later setJob changes this
     * value but not scope.
     */
    private val context: CoroutineContext
        get() = job?.let { Dispatchers.Main + it } ?: Dispatchers.Main
}
