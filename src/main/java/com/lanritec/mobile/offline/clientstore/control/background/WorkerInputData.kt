/*
 * Carries the SDK configuration over to a background worker as WorkManager Data.
 * fromSdkConfiguration snapshots the core settings and the authentication configuration as string
 * entries, and applyConfiguration writes them back onto the core object during a later run. Both
 * sides must use the same keys and string forms, such as the server URL text, the version text and
 * the JSON OIDC configuration, so that each value round-trips.
 */
package com.lanritec.mobile.offline.clientstore.control.background

import androidx.work.Data
import com.lanritec.mobile.offline.clientstore.extensions.getStringOrThrow
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.OIDCConfigurationAdapter
import com.lanritec.mobileclient.sdk.utils.Version
import okhttp3.HttpUrl.Companion.toHttpUrl

@Suppress("UNUSED")
internal class WorkerInputData private constructor(val data: Data) {

    fun applyConfiguration() {
        val pegaCore = PegaCoreHolder.pegaCore

        pegaCore.accessGroup = data.getStringOrThrow(KEY_ACCESS_GROUP)
        pegaCore.portal = data.getStringOrThrow(KEY_PORTAL)
        pegaCore.channelId = data.getStringOrThrow(KEY_CHANNEL_ID)
        pegaCore.navigationRule = data.getStringOrThrow(KEY_NAVIGATION_RULE)
        pegaCore.setServerUrl(data.getStringOrThrow(KEY_SERVER_URL).toHttpUrl())
        // The tenant hash is read with plain getString, so a missing entry passes null through
        // rather than going through getStringOrThrow.
        pegaCore.setTenantHash(data.getString(KEY_TENANT_HASH))
        pegaCore.setVersion(Version.parse(data.getStringOrThrow(KEY_VERSION)))

        val oidcSession = pegaCore.getOidcSession()
        // A null parse result becomes an IllegalStateException, which propagates out of the
        // worker's doWork.
        val oidcConfig = OIDCConfigurationAdapter().fromJson(data.getStringOrThrow(KEY_OIDC_CONFIGURATION))
                ?: throw IllegalStateException("Failed to parse authentication configuration.")
        oidcSession.configuration = oidcConfig
    }

    companion object {
        private const val KEY_ACCESS_GROUP = "accessGroup"
        private const val KEY_PORTAL = "portal"
        private const val KEY_CHANNEL_ID = "channelId"
        private const val KEY_NAVIGATION_RULE = "navigationRule"
        private const val KEY_SERVER_URL = "serverURL"
        private const val KEY_TENANT_HASH = "tenantHash"
        private const val KEY_VERSION = "version"
        private const val KEY_OIDC_CONFIGURATION = "authentication.configuration"

        fun fromSdkConfiguration(): WorkerInputData {
            val data = Data.Builder()
                    .putString(KEY_ACCESS_GROUP, PegaCoreHolder.pegaCore.accessGroup)
                    .putString(KEY_PORTAL, PegaCoreHolder.pegaCore.portal)
                    .putString(KEY_CHANNEL_ID, PegaCoreHolder.pegaCore.channelId)
                    .putString(KEY_NAVIGATION_RULE, PegaCoreHolder.pegaCore.navigationRule)
                    .putString(KEY_SERVER_URL, PegaCoreHolder.pegaCore.getServerUrl()?.toUrl().toString())
                    .putString(KEY_TENANT_HASH, PegaCoreHolder.pegaCore.getTenantHash())
                    .putString(KEY_VERSION, PegaCoreHolder.pegaCore.getVersion().toString())
                    .putString(KEY_OIDC_CONFIGURATION, OIDCConfigurationAdapter().toJson(PegaCoreHolder.pegaCore.getOidcSession().configuration))
                    .build()

            return WorkerInputData(data)
        }

        /**
         * Wraps the data the worker receives without checking it; missing keys show up only when
         * applyConfiguration reads them.
         */
        fun create(data: Data): WorkerInputData {
            return WorkerInputData(data)
        }
    }
}
