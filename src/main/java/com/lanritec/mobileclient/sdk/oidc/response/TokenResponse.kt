/*
 * Models a token endpoint reply and converts it between JSON text and a typed object; parse and
 * toJson use the same snake_case keys, so a stored token can be written out and read back
 * unchanged.
 */
package com.lanritec.mobileclient.sdk.oidc.response

import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.StringConverter

import org.json.JSONException
import org.json.JSONObject

internal data class TokenResponse(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?,
    val expiresIn: Int,
    val tokenType: String
) {
    companion object : StringConverter<TokenResponse> {
        private const val LOG_TAG = "TokenResponse"

        /**
         * A missing or wrongly typed required field throws JSONException, which is caught, so the
         * whole result becomes null; for example, a body that lacks token_type yields null even
         * when access_token is present.
         */
        override fun parse(string: String?): TokenResponse? {
            var result: TokenResponse? = null
            if (string != null) {
                try {
                    val json = JSONObject(string)
                    val accessToken: String = json.getString("access_token")
                    // These fields are optional; they are null when the key is absent or null.
                    val refreshToken: String? = if (json.isNull("refresh_token")) null else json.getString("refresh_token")
                    val idToken: String? = if (json.isNull("id_token")) null else json.getString("id_token")
                    val expiresIn: Int = json.getInt("expires_in")
                    val tokenType: String = json.getString("token_type")
                    result = TokenResponse(accessToken, refreshToken, idToken, expiresIn, tokenType)
                } catch (e: JSONException) {
                    Logger.debug(LOG_TAG, "Could not parse JSON")
                }
            }
            return result
        }
    }

    fun toJson(): String {
        val json = JSONObject().apply {
            put("access_token", accessToken)
            // putOpt skips null values, so absent optional tokens are left out of the JSON and
            // parse reads them back as null.
            putOpt("refresh_token", refreshToken)
            putOpt("id_token", idToken)
            put("expires_in", expiresIn)
            put("token_type", tokenType)
        }
        return json.toString()
    }
}
