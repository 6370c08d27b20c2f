/*
 * Holds OAuth client credentials and optional token and revoke server URLs. Each endpoint getter
 * returns the configured URL or, when it is null, the path appended to the core's server URL at
 * read time.
 */
package com.lanritec.mobileclient.sdk.oidc

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

open class OAuthConfig(
    clientId: String? = null, clientSecret: String? = null,
    serverUrl: String? = null, revokeServerUrl: String? = null
) {
    val clientId = clientId ?: ""
    val clientSecret = clientSecret ?: ""
    private val serverUrl: HttpUrl? = nonEmptyOrDefault(serverUrl, "").toHttpUrlOrNull()
    private val revokeServerUrl: HttpUrl? = nonEmptyOrDefault(revokeServerUrl, "").toHttpUrlOrNull()

    val tokenUrl: HttpUrl? get() = this.serverUrl.urlOrDefault("oauth2/v1/token")

    val revokeUrl: HttpUrl? get() = this.revokeServerUrl.urlOrDefault("oauth2/v1/revoke")
}
