/*
 * Extends the OAuth settings with OIDC values: scope, redirect URI, and the authorize, user info
 * and operator endpoints. Null or empty text falls back to a default, and a URL that does not
 * parse leaves its base null. The endpoint getters run on every read, so a null base resolves
 * against whatever server URL the core reports at that moment.
 */
package com.lanritec.mobileclient.sdk.oidc

import android.net.Uri
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import splitties.init.appCtx

class OidcConfig constructor(
    clientId: String? = null, clientSecret: String? = null, oidcClientSecret: String? = null,
    scope: String? = null, redirectUri: String? = null, authorizeBaseUrl: String? = null,
    serverUrl: String? = null, revokeServerUrl: String? = null, userInfoBaseUrl: String? = null,
    val jwtBearer: OAuthConfig = OAuthConfig()
) : OAuthConfig(clientId, clientSecret, serverUrl, revokeServerUrl) {
    val oidcClientSecret: String = oidcClientSecret ?: ""

    val scope = scope.textOrDefault("openid profile")
    val redirectUri: Uri =
        Uri.parse(redirectUri.textOrDefault("${appCtx.packageName}://redirect"))

    /**
     * The URL is parsed with HttpUrl first, so only a valid HTTP(S) URL is kept, and is then
     * converted to an Android Uri.
     */
    private val authorizeBaseUrl: Uri? =
        nonEmptyOrDefault(authorizeBaseUrl, "").toHttpUrlOrNull()?.let { Uri.parse(it.toString()) }
    private val userInfoBaseUrl = nonEmptyOrDefault(userInfoBaseUrl, "").toHttpUrlOrNull()
    private var operatorBaseUrl: HttpUrl? = null

    val authorizeUrl: Uri?
        get() = this.authorizeBaseUrl.uriOrDefault("oauth2/v1/authorize")
    val operatorUrl: HttpUrl?
        get() = operatorBaseUrl.urlOrDefault("mobile/v1/nologin/operator")
    val userInfoUrl: HttpUrl?
        get() = userInfoBaseUrl.urlOrDefault("oauthclients/v1/userinfo/json")
}
