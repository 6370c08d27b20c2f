/*
 * Holds an operator's username and password and converts them to and from a JSON object keyed by
 * the OAuth2Parameter names, so text produced by toJson can be read back by parse.
 */
package com.lanritec.mobileclient.sdk.oidc.response

import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.OAuth2Parameter
import com.lanritec.mobileclient.sdk.utils.StringConverter

import org.json.JSONException
import org.json.JSONObject

internal data class OperatorCredentials(
    val username: String,
    val password: String
) {
    fun toJson(): String = JSONObject()
        .apply {
            put(OAuth2Parameter.USERNAME.paramName, username)
            put(OAuth2Parameter.PASSWORD.paramName, password)
        }
        .toString()

    /**
     * The companion object serves as the StringConverter for this type.
     */
    companion object : StringConverter<OperatorCredentials> {
        private const val LOG_TAG = "GenerateOperatorResponse"

        // Returns null for null input or for malformed JSON, and logs only the malformed case;
        // missing keys do not make parsing fail, because optString yields an empty value instead
        // of throwing.
        override fun parse(string: String?): OperatorCredentials? {
            var result: OperatorCredentials? = null
            if (string != null) {
                try {
                    val json = JSONObject(string)
                    val username = json.optString(OAuth2Parameter.USERNAME.paramName)
                    val password = json.optString(OAuth2Parameter.PASSWORD.paramName)
                    result = OperatorCredentials(username, password)
                } catch (e: JSONException) {
                    Logger.debug(LOG_TAG, "Could not parse JSON")
                }
            }
            return result
        }
    }

    override fun toString(): String {
        return "GenerateOperatorResponse(username=$username, password=$password)"
    }
}
