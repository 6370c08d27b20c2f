package com.lanritec.mobileclient.sdk.oidc.request

import okhttp3.FormBody
import okhttp3.HttpUrl

/**
 * This FormRequestBuilder will build an OpenID Connect request with the supplied client ID,
 * the client secret and the token to revoke, either an access token or a refresh token.
 * If clientSecret is not blank the Basic Auth **Authorization** header is constructed.
 * If client Secret is blank the clientID is added in the post request body as the client id parameter.
 *
 * @param url OpenID Connect **revoke endpoint** url
 *
 * **Authentication**
 * @param clientID the client ID of the application
 * @param clientSecret the client secret of the application
 *
 */
internal class RevokeTokenRequest(url: HttpUrl, clientID: String, clientSecret: String, private val token: String)
    : ClientAuthRequest(clientID, clientSecret) {

    init {
        url(url)
        post(buildParams().build())
    }

    /**
     * Starts from the parent form, so client_id is added when the secret is blank.
     */
    override fun buildParams(): FormBody.Builder {

        val builder = super.buildParams()

        // The same form works for access and refresh tokens since no token type hint is sent.
        builder.add("token", token)

        return builder
    }
}
