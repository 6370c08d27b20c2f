package com.lanritec.mobileclient.sdk.oidc.request

import android.net.Uri

import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter

import okhttp3.FormBody
import okhttp3.HttpUrl

/**
 *
 * This FormRequestBuilder will build an OpenID Connect **Authorization Code** request with the supplied client ID,
 * client secret and the authorization code. If clientSecret is not
 * blank the Basic Auth **Authorization** header is constructed.
 * If client Secret is blank the clientID is added in the post request body as the client id parameter.
 *
 * **grant_type** = **authorization_code** with the authorization code.
 *
 * @param url OpenID Connect token endpoint url
 *
 * @param code the authorization code
 * @param codeVerifier the PKCE code verifier
 * @param redirectUri the redirect uri used in the authorization request
 *
 * **Authentication**
 * @param clientID The Client ID of the application.
 * @param clientSecret The Client Secret of the application.
 *
 */
internal class AuthorizationCodeTokenRequest (
    url: HttpUrl,
    clientID: String,
    clientSecret: String,
    private val code: String,
    private val codeVerifier: String,
    private val redirectUri: Uri
) : ClientAuthRequest(clientID, clientSecret) {

    /**
     * The body is built once here; code, verifier and redirect uri are read when the object is
     * built.
     */
    init{
        url(url)
        post(buildParams().build())
    }

    override fun buildParams(): FormBody.Builder {

        // Inherits the client_id rule, so a public client with a blank secret is still identified
        // in the body.
        val builder = super.buildParams()

        builder.add(OAuth2Parameter.GRANT_TYPE.paramName, "authorization_code")
        builder.add(OAuth2Parameter.AUTHORIZATION_CODE.paramName, code)
        // Must equal the redirect uri sent in the authorization request, compared as the same
        // string form.
        builder.add(OAuth2Parameter.REDIRECT_URI.paramName, redirectUri.toString())
        // Pairs with the code challenge made from this verifier, so the two must come from the
        // same authorization attempt.
        builder.add(OAuth2Parameter.CODE_VERIFIER.paramName, codeVerifier)

        return builder
    }
}
