package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter

import okhttp3.FormBody
import okhttp3.HttpUrl

/**
 *
 * This FormRequestBuilder will build an OpenID Connect **JWT Bearer** request with the supplied client ID,
 * client secret and the id token. If clientSecret is not
 * blank the Basic Auth **Authorization** header is constructed.
 * If client Secret is blank the clientID is added in the post request body as the client id parameter.
 *
 * **grant_type** = **urn:ietf:params:oauth:grant-type:jwt-bearer** with the id token as **assertion**.
 *
 * @param url OpenID Connect token endpoint url
 *
 * @param idToken the id token sent as the assertion
 *
 * **Authentication**
 * @param clientID The Client ID of the application.
 * @param clientSecret The Client Secret of the application.
 *
 */
internal class JwtBearerTokenRequest (url: HttpUrl, clientID: String, clientSecret: String, private val idToken: String)
                 : ClientAuthRequest(clientID, clientSecret) {

    /**
     * Every subclass sets its body in init, which runs after ClientAuthRequest has stored clientID
     * and clientSecret, so super.buildParams() sees them.
     */
    init{
        url(url)
        post(buildParams().build())
    }

    override fun buildParams(): FormBody.Builder {

        // Starts from the parent form so a blank secret still puts client_id in the body ahead of
        // the grant fields.
        val builder = super.buildParams()

        builder.add(OAuth2Parameter.GRANT_TYPE.paramName, "urn:ietf:params:oauth:grant-type:jwt-bearer")
        // The id token is sent unchanged as the assertion value.
        builder.add("assertion", idToken)

        return builder
    }
}
