/*
 * Converts OIDC configuration between JSON and OidcConfig with Moshi, renaming keys on the way:
 * for example "service" fills oidcClientSecret and "tokenEndpoint" fills serverUrl. Reading
 * returns null when the JSON is not an object or holds no meaningful value, and writing emits all
 * nine keys every time.
 */
package com.lanritec.mobileclient.sdk.oidc

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class OIDCConfigurationAdapter : JsonAdapter<OidcConfig?>() {

    @FromJson
    override fun fromJson(reader: JsonReader): OidcConfig? {
        // A JSON array, string or null fails this cast, so the method falls through to return
        // null.
        val oidcConfigMap = reader.readJsonValue() as? Map<String, String?>
        if (oidcConfigMap != null) {
            // a map holding only "null" values stands for a missing configuration
            if (oidcConfigMap.filterValues { it != "null" }.isEmpty()) {
                // For example {"clientId":"null","scope":"null"} filters down to an empty map and
                // lands here, and so does an empty object {}.
                return null
            }
            return OidcConfig(
                clientId = oidcConfigMap["clientId"],
                clientSecret = oidcConfigMap["clientSecret"],
                oidcClientSecret = oidcConfigMap["service"],
                scope = oidcConfigMap["scope"],
                redirectUri = oidcConfigMap["redirectUri"],
                authorizeBaseUrl = oidcConfigMap["authorizationEndpoint"],
                serverUrl = oidcConfigMap["tokenEndpoint"],
                revokeServerUrl = oidcConfigMap["tokenRevocationEndpoint"],
                userInfoBaseUrl = oidcConfigMap["userInfoEndpoint"]
            )
        }

        return null
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: OidcConfig?) {
        writer.run {
            beginObject()
            name("clientId").value(value?.clientId)
            name("clientSecret").value(value?.clientSecret)
            name("service").value(value?.oidcClientSecret)
            name("scope").value(value?.scope)
            // Calling toString() on a null URL writes the text "null" instead of a JSON null,
            // unlike the four fields above.
            name("redirectUri").value(value?.redirectUri.toString())
            name("authorizationEndpoint").value(value?.authorizeUrl.toString())
            name("tokenEndpoint").value(value?.tokenUrl.toString())
            name("tokenRevocationEndpoint").value(value?.revokeUrl.toString())
            name("userInfoEndpoint").value(value?.userInfoUrl.toString())
            endObject()
        }
    }
}
