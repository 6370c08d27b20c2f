package com.lanritec.mobileclient.sdk.oidc

import c.d.a.f_2
import c.d.a.h_2
import c.d.a.m
import c.d.a.r
import c.d.a.w

class OIDCConfigurationAdapter : h_2<OidcConfig?>() {

    @f_2
    override fun a(reader: m): OidcConfig? {
        // Input that does not read as a map yields null instead of an error.
        val oidcConfigMap = reader.m0() as? Map<String, String?>
        if (oidcConfigMap != null) {
            // a map holding only "null" values stands for a missing configuration
            if (oidcConfigMap.filterValues { it != "null" }.isEmpty()) {
                // This also covers an empty map, which has no non-"null" values left after
                // filtering.
                return null
            }
            return OidcConfig(
                clientId = oidcConfigMap["clientId"],
                clientSecret = oidcConfigMap["clientSecret"],
                service = oidcConfigMap["service"],
                scope = oidcConfigMap["scope"],
                redirectUri = "com.example.app://redirect",
                authorizeUrl = oidcConfigMap["authorizationEndpoint"],
                tokenEndpoint = oidcConfigMap["tokenEndpoint"],
                tokenRevocationEndpoint = oidcConfigMap["tokenRevocationEndpoint"],
                userInfoUrl = oidcConfigMap["userInfoEndpoint"]
            )
        }

        return null
    }

    @w
    override fun h(writer: r, value: OidcConfig?) {
        writer.run {
            e()
            F("clientId").m0(value?.clientId)
            F("clientSecret").m0(value?.clientSecret)
            F("service").m0(value?.service)
            F("scope").m0(value?.scope)
            // toString on a null value writes the text "null", so a null config or field comes
            // back as a map of "null" values, which reading turns into a null config.
            F("redirectUri").m0(value?.redirectUri.toString())
            F("authorizationEndpoint").m0(value?.authorizeUrl.toString())
            F("tokenEndpoint").m0(value?.tokenEndpoint.toString())
            F("tokenRevocationEndpoint").m0(value?.tokenRevocationEndpoint.toString())
            F("userInfoEndpoint").m0(value?.userInfoUrl.toString())
            m()
        }
    }
}
