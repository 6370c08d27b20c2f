/*
 * Describes how a user signs in: anonymous access, PIN settings, timeouts and two OidcConfig
 * blocks read from differently named JSON keys.
 */
package com.lanritec.mobileclient.lib.configuration

import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.sdk.oidc.OidcConfig
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthenticationConfiguration(
    val anonymousAccess: Boolean = false,
    val pinMode: PinMode = PinMode.none,
    val pinLength: Int = 0,
    val loginTimeout: Int = 0,
    val inactivityTimeout: Int = 0,
    @Json(name = "OIDCConfiguration") val oidcConfiguration: OidcConfig? = null,
    @Json(name = "oauth2") val oAuth2Configuration: OidcConfig? = null,
) {
    /**
     * Prefers the OIDCConfiguration block, then oauth2, then an OidcConfig built with no
     * arguments.
     */
    fun getOidcConfigurationOrDefault(): OidcConfig {
        return oidcConfiguration ?: oAuth2Configuration ?: OidcConfig()
    }
}
