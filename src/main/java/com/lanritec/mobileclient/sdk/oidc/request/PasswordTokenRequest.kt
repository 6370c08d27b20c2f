package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter

import okhttp3.FormBody
import okhttp3.HttpUrl

/**
 * This FormRequestBuilder will build an OpenID Connect **Resource Owner Password Credentials** request
 * with the supplied username and password.
 * If clientSecret is not blank the Basic Auth **Authorization** header is constructed.
 *
 * **grant_type** = **password**
 */
internal class PasswordTokenRequest(url: HttpUrl, clientId: String, clientSecret: String, private val username: String, private val password: String)
    : ClientAuthRequest(clientId, clientSecret) {

    init{
        url(url)
        post(buildParams().build())
    }

    /**
     * This override skips super, so with a blank secret no client_id is sent, only grant type,
     * username and password.
     */
    override fun buildParams(): FormBody.Builder {

        // grant_type with the value password.
        // username User’s username
        // password Resource Owner’s password.
        val builder = FormBody.Builder()
        builder.add(OAuth2Parameter.GRANT_TYPE.paramName, "password")
        builder.add(OAuth2Parameter.USERNAME.paramName, username)
        builder.add(OAuth2Parameter.PASSWORD.paramName, password)

        return builder
    }
}
