/*
 * Describes how the container connects and behaves: server address, tenant and channel identity,
 * authentication with its OIDC and OAuth settings, and component, layout and offline options. An
 * instance is built in one of two ways. Moshi can read it from JSON, where serverUrl comes from
 * the key applicationURL and any field with a default may be left out. Factory.fromResources can
 * build it from bundled Android resources. The nested configuration objects use their own defaults
 * whenever the JSON does not supply them.
 */
package com.lanritec.mobileclient.lib.configuration

import android.content.res.Resources
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.lanritec.mobileclient.lib.BoolResources
import com.lanritec.mobileclient.lib.LayoutIds
import com.lanritec.mobileclient.lib.StringRes
import com.lanritec.mobileclient.lib.pin.PinMode
import com.lanritec.mobileclient.sdk.oidc.OAuthConfig
import com.lanritec.mobileclient.sdk.oidc.OidcConfig
import com.lanritec.mobileclient.sdk.utils.Version

/**
 * The configuration of container.
 */
@JsonClass(generateAdapter = true)
data class ContainerConfiguration(
    val accessGroup: String = "",
    val applicationAlias: String?,
    val bundledAccessGroup: String = "",
    val channelId: String = "",
    val constellation: Boolean = false,
    val portal: String = "",
    @Json(name = "applicationURL") val serverUrl: String,
    val targetServerVersion: Version?,
    val tenantHash: String?,
    val authentication: AuthenticationConfiguration = AuthenticationConfiguration(),
    val components: ComponentsConfiguration = ComponentsConfiguration(),
    val layout: LayoutConfiguration = LayoutConfiguration(),
    val offline: OfflineConfiguration = OfflineConfiguration()
) {
    /**
     * Builds a ContainerConfiguration from the bundled resources.
     */
    companion object Factory {
        /**
         * Reads every value through the Resources getters, which throw when an id cannot be found.
         * The first nine positional arguments follow the constructor order from accessGroup
         * through tenantHash. PinMode and LayoutType are resolved with valueOf, so a string that
         * names no constant throws IllegalArgumentException. The layout type string is capitalized
         * first, so "abc" is looked up as "Abc".
         */
        fun fromResources(resources: Resources) = with(resources) {

            // The authentication flag is inverted before it is passed. The client store is on when
            // either offline support or the client store flag is set, so offline support true with
            // client store false still enables it. The offline enabled flag follows offline
            // support alone. The web view and each layout part take one boolean resource apiece.
            ContainerConfiguration(
                getString(StringRes.pmc_access_group),
                getString(StringRes.pmc_application_alias),
                getString(StringRes.pmc_bundled_access_group),
                getString(StringRes.pmc_channelId),
                getBoolean(BoolResources.pmc_constellation),
                getString(StringRes.pmc_portal),
                getString(StringRes.pmc_server_url),
                Version.parse(getString(StringRes.pmc_target_server_version)),
                getString(StringRes.pmc_tenant_hash),
                AuthenticationConfiguration(
                    // Without authentication the app signs in anonymously.
                    !getBoolean(BoolResources.pmc_authentication_enabled),
                    PinMode.valueOf(getString(StringRes.pmc_pin_mode)),
                    getInteger(LayoutIds.itemLayout),
                    getInteger(LayoutIds.headerLayout),
                    getInteger(LayoutIds.rowLayout), oidcConfiguration = OidcConfig(
                        jwtBearer = OAuthConfig(clientId = getString(StringRes.pmc_oidc_jwt_bearer)),
                        redirectUri = getString(StringRes.pmc_oidc_redirect_uri),
                        oidcClientSecret = getString(StringRes.pmc_oidc_client_secret),
                        scope = getString(StringRes.pmc_oidc_scope),
                            clientId = getString(StringRes.pmc_oauth_client_id),
                            clientSecret = getString(StringRes.pmc_oauth_client_secret),
                            serverUrl = getString(StringRes.pmc_oauth_server_url),
                            revokeServerUrl = getString(StringRes.pmc_oauth_revoke_server_url),
                        authorizeBaseUrl = getString(StringRes.pmc_oidc_authorize_base_url), userInfoBaseUrl = getString(
                            StringRes.pmc_oidc_user_info_base_url
                        )
                    )
                ),
                components = ComponentsConfiguration(
                    webView = WebViewConfiguration(
                        getBoolean(BoolResources.pmc_components_webview)
                    )
                ),
                layout = LayoutConfiguration(
                    actionSheets = ActionSheetsConfiguration(getBoolean(BoolResources.pmc_layout_actionsheets)),
                    fab = FabConfiguration(getBoolean(BoolResources.pmc_layout_fab)),
                    header = HeaderConfiguration(getBoolean(BoolResources.pmc_layout_header)),
                    type = LayoutType.valueOf(getString(StringRes.pmc_layout_type).capitalize()),
                    tabBar = TabBarConfiguration(
                        getBoolean(BoolResources.pmc_layout_tabbar),
                        getString(StringRes.pmc_layout_tabbar_itemstyle),
                        getString(StringRes.pmc_layout_tabbar_navigation)
                    )
                ),
                offline = OfflineConfiguration(
                    clientStore = ClientStoreConfiguration(
                        getBoolean(BoolResources.pmc_offline_support) || getBoolean(BoolResources.pmc_client_store)
                    ), enabled = getBoolean(BoolResources.pmc_offline_support),
                    missingResourceAlert = getBoolean(BoolResources.pmc_missing_resource_alert)
                )
            )
        }
    }

}
