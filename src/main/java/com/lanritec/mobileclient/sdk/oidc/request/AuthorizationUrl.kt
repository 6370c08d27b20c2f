package com.lanritec.mobileclient.sdk.oidc.request

import android.net.Uri

import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter

/**
 * Builds the authorization url in order to get **authorization code** for external OAuth2 authentication service
 *
 * @param url the base authentication url of the external OAuth 2 authentication service
 * @param clientID the client ID of the external app
 * @param scope the list of scopes of the external app
 * @param state the unique identifier for this authorization request
 * @param service the name of the authentication service, added only when not empty
 */
class AuthorizationUrl(url: Uri, clientID: String, scope: String, state: String,
                                        service: String, redirectUri: Uri, codeChallenge:String) {

    val uri : Uri

    init {

        // buildUpon keeps any query the base url already has; the parameters below are appended
        // after it.
        val builder = url.buildUpon()
        builder.appendQueryParameter(OAuth2Parameter.RESPONSE_TYPE.paramName, "code")
        builder.appendQueryParameter(OAuth2Parameter.RESPONSE_MODE.paramName, "query")
        builder.appendQueryParameter(OAuth2Parameter.CLIENT_ID.paramName, clientID)
        // The token request must later send this same redirect uri.
        builder.appendQueryParameter(OAuth2Parameter.REDIRECT_URI.paramName, redirectUri.toString())
        builder.appendQueryParameter(OAuth2Parameter.SCOPE.paramName, scope)
        builder.appendQueryParameter(OAuth2Parameter.STATE.paramName, state)

        // An empty service name adds no parameter; a blank but non-empty one such as " " is still
        // sent.
        if (service.isNotEmpty()) {
            builder.appendQueryParameter(OAuth2Parameter.AUTHENTICATION_SERVICE.paramName, service)
        }

        // The method is fixed to S256, so codeChallenge must be the S256 form of the verifier
        // later given to the token request.
        builder.appendQueryParameter(OAuth2Parameter.CODE_CHALLENGE_METHOD.paramName, "S256")
        builder.appendQueryParameter(OAuth2Parameter.CODE_CHALLENGE.paramName, codeChallenge)

        uri = builder.build()
    }
}
