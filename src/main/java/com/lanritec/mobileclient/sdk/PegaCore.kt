package com.lanritec.mobileclient.sdk

import android.webkit.WebSettings
import androidx.lifecycle.j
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
import g.a0
import g.w
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.d1
import kotlinx.coroutines.n0
import kotlinx.coroutines.o0
import kotlinx.coroutines.y1
import net.sqlcipher.database.SQLiteDatabase
import splitties.init.a

class PegaCore {
    private val defaultUserAgent: String = WebSettings.getDefaultUserAgent(a.b())

    /**
     * Built from context while the object is constructed, so job is still null then and the scope
     * only gets the d1.c() dispatcher.
     */
    private val scope: n0 = o0.a(context)

    /**
     * Must run before any SQLCipher database is opened.
     */
    init {
        // Load the SQLCipher native libraries
        SQLiteDatabase.loadLibs(a.b())
    }

    /**
     * Computed once on first use; plugins registered afterwards do not change the string.
     */
    val fullUserAgent: String by lazy {
        "$defaultUserAgent PegaMobile/8.6.302 ${pluginSummary}"
    }

    val cookieJar = MemoryCookieJar()
    private val okHttpClient: a0 =
        a0.a()
            .a(UserAgentInterceptor())
            .e(60L, TimeUnit.SECONDS)
            .M(60L, TimeUnit.SECONDS)
            .f(cookieJar)
            .c()

    private val oidcSession : AuthenticationSession = AuthenticationSession()

    /**
     * Shares the base client's settings and cookie jar, adding auth headers and a refresh step
     * driven by oidcSession.
     */
    val authClient: a0 = okHttpClient.C()
        .a(HeaderInterceptor())
        .a(AuthHeaderInterceptor())
        .b(RefreshAuthenticator(oidcSession))
        .c();

    val webViewManager: WebViewManager = WebViewManager(cookieJar)

    val lifecycleObservers = LifecycleObserverRegistry()
    val preferences = PreferencesStore(a.b(), "pega.core.prefs")
    val publicPreferences: KeyValueStore = SecureStorage(a.b(), "PUBLIC")

    lateinit var portal: String
    lateinit var navigationRule: String
    private var httpClient: w? = null
    private var version: Version? = null
    private var tenantHash: String? = null
    private var ready: Boolean = false
    private var token: String? = null
    private var job: y1? = null
    lateinit var accessGroup: String
    lateinit var bundledAccessGroup: String
    lateinit var channelId: String
    private var appId: String? = null
    private var attached = false

    // Non-empty declarations of all app plugins, in parentheses
    private val pluginSummary: String
        get() = AppPluginsProvider.instance.appPlugins
            .filter { it.declarationSources.isNotEmpty() }
            .flatMap { plugin -> plugin.declarationSources }
            .flatMap { it() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(prefix = "(", postfix = ")")

    /**
     * Null until setHttpClient is given a value; the path steps are appended in this order.
     */
    val oidcClient: w?
        get() = httpClient?.j()
            ?.let { applyAuthScheme(it) }
            ?.let { applyAppPath(it) }
            ?.let { applyMobileFlag(it) }
            ?.let { applyTenantHash(it, true) }
            ?.h()

    val standardClient: w?
        get() = httpClient?.j()
            ?.let { applyAuthScheme(it) }
            ?.let { applyAppPath(it) }
            ?.let { applyTenantHash(it, true) }
            ?.h()

    /**
     * Adds the tenant hash without "!STANDARD", since clear defaults to false.
     */
    val restClient: w? get() = httpClient?.j()?.d("PRRestService")?.let { applyTenantHash(it) }?.h()

    // Adds the encoded tenant hash, followed by "!STANDARD" when clear is set
    private fun applyTenantHash(
        builder: w.a, clear: Boolean = false
    ): w.a {
        // A null or blank hash adds nothing; "!STANDARD" is only added after a hash segment was
        // added.
        tenantHash
            ?.takeUnless { it.isBlank() }
            ?.let { URLEncoder.encode(it, "UTF-8") }
            ?.also { builder.b(it) }
            ?.takeIf { clear }
            ?.also { builder.a("!STANDARD") }

        return builder
    }

    private fun applyAuthScheme(builder: w.a): w.a {
        val scheme = when {
            // An unknown version counts as older than 8.3.0 and gets "PRMobileOAuth2".
            version?.let { it >= Version(8, 3, 0) } == true -> "PRAuth"
            else -> "PRMobileOAuth2"
        }

        builder.d(scheme)

        return builder
    }

    private fun applyMobileFlag(builder: w.a): w.a {
        when {
            // Only 8.3.0 and later get the "mobile" flag; a null version adds nothing.
            version?.let { it >= Version(8, 3, 0) } == true -> builder
                .e("mobile")
        }
        return builder
    }

    private fun applyAppPath(builder: w.a): w.a {
        // For appId "my app" this adds "app/my+app/"; a null or blank appId adds nothing.
        appId
            ?.takeUnless(String::isBlank)
            ?.let { "app/${URLEncoder.encode(it, "UTF-8")}/" }
            ?.also { builder.b(it) }
        return builder
    }

    fun getHttpClient(): w? = httpClient
    fun getVersion(): Version? = version
    fun getTenantHash(): String? = tenantHash
    fun getOidcSession(): AuthenticationSession = oidcSession
    fun getOkHttpClient(): a0 = okHttpClient
    fun getToken(): String? = token
    fun getJob(): y1? = job
    fun getAppId(): String? = appId
    fun isAttached(): Boolean = attached
    fun isReady(): Boolean = ready
    fun getScope(): n0 = scope

    fun setVersion(version: Version?) {
        this.version = version
    }

    fun setTenantHash(tenantHash: String?) {
        this.tenantHash = tenantHash
    }

    fun setJob(job: y1?) {
        this.job = job
    }

    fun setAppId(appId: String?) {
        this.appId = appId
    }

    fun setHttpClient(httpClient: w?) {
        // Stored as a rebuilt copy with u(null) applied, so clients derived from it never carry
        // that part of the value passed in.
        this.httpClient = httpClient?.j()?.u(null)?.h()
    }

    fun setToken(token: String?) {
        this.token = token
        // Every non-null token is registered again, even when it equals the previous one.
        token?.let { PushNotifications.instance.register(it) }
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    /**
     * Marks the core attached before observers are added to the lifecycle.
     */
    fun attachLifecycle(lifecycle: j) {
        attached = true
        lifecycleObservers.attachObservers(lifecycle)
    }

    /**
     * Only registers plugins; attached stays unchanged.
     */
    fun detachLifecycle() {
        lifecycleObservers.registerPlugins()
    }

    private val context: CoroutineContext
        get() = job?.let { d1.c() + it } ?: d1.c()
}
