package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter

import okhttp3.FormBody
import okhttp3.HttpUrl

/**
 * This FormRequestBuilder will build an OpenID Connect **Client Credentials** request with the supplied client ID and the
 * client secret. If clientSecret is not blank the Basic Auth **Authorization** header is constructed.
 *
 * **grant_type** = **client_credentials**
 *
 * @param url OpenID Connect token endpoint url
 *
 * **Authentication**
 * @param clientId the client ID of the application
 * @param clientSecret the client secret of the application
 */
internal class ClientCredentialsRequest(url: HttpUrl, clientId : String, clientSecret:String) : ClientAuthRequest(clientId, clientSecret) {

    /**
     * Both steps run in the init block, so the form body is fixed when the object is built and
     * later changes to fields are not seen.
     */
    init {
        url(url)
        post(buildParams().build())
    }

    /**
     * This override skips super, so with a blank secret no client_id is sent in the body.
     */
    override fun buildParams(): FormBody.Builder {

        val builder = FormBody.Builder()
        builder.add(OAuth2Parameter.GRANT_TYPE.paramName, "client_credentials")

        return builder
    }

}
