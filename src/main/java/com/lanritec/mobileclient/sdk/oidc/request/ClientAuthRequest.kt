package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter
import com.lanritec.mobileclient.sdk.utils.FormRequestBuilder

import okhttp3.Request
import okhttp3.Credentials
import okhttp3.FormBody

/**
 * This FormRequestBuilder will build an OpenID Connect request with the supplied client ID and the
 * client secret. If clientSecret is not blank the Basic Auth **Authorization** header is constructed.
 * If client Secret is blank the clientID is added in the post request body as the client id parameter.
 *
 * **Authentication**
 * @param clientID the client ID of the application
 * @param clientSecret the client secret of the application
 */
internal abstract class ClientAuthRequest(
        private val clientID: String,
        private val clientSecret: String
) : FormRequestBuilder() {

    /**
     * The Basic header is added only at build time, so clientSecret must be final by then; a blank
     * secret sends no header.
     */
    override fun build(): Request {

        if (clientSecret.isNotBlank()) {
            addHeader("Authorization", Credentials.basic(clientID, clientSecret))
        }

        return super.build()
    }

    /**
     * Subclasses call super first so the client_id rule stays in one place; with a non-blank
     * secret the returned form starts empty.
     */
    protected open fun buildParams(): FormBody.Builder {

        val builder = FormBody.Builder()
        // Exactly one of the header or the client_id parameter carries the client identity, never
        // both.
        if (clientSecret.isBlank()) {
            builder.add(OAuth2Parameter.CLIENT_ID.paramName, clientID)
        }

        return builder;

    }
}
