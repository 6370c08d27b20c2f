package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter

import okhttp3.FormBody
import okhttp3.HttpUrl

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
internal class RefreshTokenRequest(url: HttpUrl, clientID: String, clientSecret: String, private val refreshToken: String, private val scope: String)
    : ClientAuthRequest(clientID, clientSecret) {

    init {

        url(url)
        post(buildParams().build())
    }

    /**
     * Skips no parent step: super.buildParams() adds client_id when the secret is blank.
     */
    override fun buildParams(): FormBody.Builder {

        val builder = super.buildParams()

        builder.add(OAuth2Parameter.GRANT_TYPE.paramName, "refresh_token")
        builder.add(OAuth2Parameter.REFRESH_TOKEN.paramName, refreshToken)
        builder.add(OAuth2Parameter.REDIRECT_URI.paramName, splitties.init.appCtx.packageName + "://redirect")
        // The scope is always sent, even when empty.
        builder.add(OAuth2Parameter.SCOPE.paramName, scope)

        return builder
    }
}
