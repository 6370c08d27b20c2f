/*
 * Turns the redirect URI from the authorization server into a code and state pair, and fails with
 * a validation error when either query parameter is absent.
 */
package com.lanritec.mobileclient.sdk.oidc.response

import android.net.Uri
import com.lanritec.mobileclient.sdk.oidc.OidcException

data class AuthorizationResponse(
    val code: String,
    val state: String
) {
    companion object {
        @Throws(OidcException.ValidationException::class)
        fun parseUri(responseUri: Uri): AuthorizationResponse {
            val code = responseUri.getQueryParameter("code")
            // The checks run in order, so a URI that lacks both parameters reports only the
            // missing code.
            if (code == null) {
                throw OidcException.ValidationException("Authorization server did not return the authorization code.")
            }
            val state = responseUri.getQueryParameter("state")
            if (state == null) {
                throw OidcException.ValidationException("Authorization server did not return the state value.")
            }
            return AuthorizationResponse(code, state)
        }
    }

    override fun toString(): String {
        return "OIDCAuthorizationResponse(code=$code, state=$state)"
    }
}
