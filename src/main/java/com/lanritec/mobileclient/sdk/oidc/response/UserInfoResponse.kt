/*
 * Wraps a parsed user info JSON object and exposes it both as UserInfo and as text; equality and
 * hashing both use the serialized text.
 */
package com.lanritec.mobileclient.sdk.oidc.response

import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.UserInfo
import com.lanritec.mobileclient.sdk.utils.StringConverter

import org.json.JSONException
import org.json.JSONObject

internal class UserInfoResponse(
    private val json: JSONObject
) {
    companion object : StringConverter<UserInfoResponse> {

        private const val LOG_TAG = "OIDCUserInfoResponse"

        /**
         * Returns null for null input or for text that is not a JSON object.
         */
        override fun parse(string: String?): UserInfoResponse? {
            var result: UserInfoResponse? = null
            if (string != null) {
                try {
                    val json = JSONObject(string)
                    result = UserInfoResponse(json)
                } catch (e: JSONException) {
                    Logger.debug(LOG_TAG, "Could not parse JSON")
                }
            }
            return result
        }
    }

    /**
     * Built once at construction from the same JSON object that the wrapper keeps.
     */
    val userInfo = UserInfo(json)

    fun toJsonString(): String {
        return json.toString()
    }

    /**
     * Two responses are equal only when their serialized text matches, which keeps equals
     * consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is UserInfoResponse) return false
        return other.toJsonString() == toJsonString()
    }

    override fun hashCode(): Int {
        return json.toString().hashCode()
    }
}
