package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter

import g.t
import g.w

/**
 * This FormRequestBuilder will build an OpenID Connect request with the supplied client ID,
 * the client secret and the refresh token.
 * If clientSecret is not blank the Basic Auth **Authorization** header is constructed.
 * If client Secret is blank the clientID is added in the post request body as the client id parameter.
 *
 * **grant_type** = **refresh_token**
 *
 * @param url OpenID Connect token endpoint url
 *
 * **Authentication**
 * @param clientID the client ID of the application
 * @param clientSecret the client secret of the application
 *
 */
internal class RefreshTokenRequest(url: w, clientID: String, clientSecret: String, private val refreshToken: String, private val scope: String)
    : ClientAuthRequest(clientID, clientSecret) {

    init {

        n(url)
        j(buildParams().c())
    }

    /**
     * Skips no parent step: super.buildParams() adds client_id when the secret is blank.
     */
    override fun buildParams(): t.a {

        val builder = super.buildParams()

        builder.a(OAuth2Parameter.GRANT_TYPE.paramName, "refresh_token")
        builder.a(OAuth2Parameter.REFRESH_TOKEN.paramName, refreshToken)
        builder.a(OAuth2Parameter.REDIRECT_URI.paramName, splitties.init.a.b().packageName + "://redirect")
        // The scope is always sent, even when empty.
        builder.a(OAuth2Parameter.SCOPE.paramName, scope)

        return builder
    }
}
