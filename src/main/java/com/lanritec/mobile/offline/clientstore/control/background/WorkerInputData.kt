package com.lanritec.mobile.offline.clientstore.control.background

import androidx.work.Data
import com.lanritec.mobile.offline.clientstore.extensions.getStringOrThrow
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.oidc.OIDCConfigurationAdapter
import com.lanritec.mobileclient.sdk.utils.Version
import g.w

@Suppress("UNUSED")
internal class WorkerInputData private constructor(val data: Data) {

    /**
     * Stops at the first value that cannot be read, which can leave the settings applied only up
     * to that point.
     */
    fun applyConfiguration() {
        val pegaCore = PegaCoreHolder.pegaCore2

        pegaCore.setAccessGroup(data.getStringOrThrow(KEY_ACCESS_GROUP))
        pegaCore.setPortal(data.getStringOrThrow(KEY_PORTAL))
        pegaCore.setChannelId(data.getStringOrThrow(KEY_CHANNEL_ID))
        pegaCore.setNavigationRule(data.getStringOrThrow(KEY_NAVIGATION_RULE))
        pegaCore.setServerUrl(w.b.f(data.getStringOrThrow(KEY_SERVER_URL)))
        pegaCore.setTenantHash(data.i(KEY_TENANT_HASH))
        pegaCore.setVersion(Version.parse(data.getStringOrThrow(KEY_VERSION)))

        val oidcSession = pegaCore.oidcSession
        // A configuration that fails to parse to null is raised as IllegalStateException rather
        // than leaving the session unconfigured.
        val oidcConfig = OIDCConfigurationAdapter().fromJson(data.getStringOrThrow(KEY_OIDC_CONFIGURATION))
                ?: throw IllegalStateException("Failed to parse authentication configuration.")
        oidcSession.setConfiguration(oidcConfig)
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

        /**
         * Takes a snapshot of the current settings when the work is scheduled, so later changes do
         * not reach the queued worker.
         */
        fun fromSdkConfiguration(): WorkerInputData {
            val data = Data.Builder()
                    .putString(KEY_ACCESS_GROUP, PegaCoreHolder.pegaCore2.accessGroup)
                    .putString(KEY_PORTAL, PegaCoreHolder.pegaCore2.portal)
                    .putString(KEY_CHANNEL_ID, PegaCoreHolder.pegaCore2.channelId)
                    .putString(KEY_NAVIGATION_RULE, PegaCoreHolder.pegaCore2.navigationRule)
                    .putString(KEY_SERVER_URL, PegaCoreHolder.pegaCore2.httpClient?.u().toString())
                    .putString(KEY_TENANT_HASH, PegaCoreHolder.pegaCore2.tenantHash)
                    .putString(KEY_VERSION, PegaCoreHolder.pegaCore2.version.toString())
                    .putString(KEY_OIDC_CONFIGURATION, OIDCConfigurationAdapter().toJson(PegaCoreHolder.pegaCore2.oidcSession.configuration))
                    .build()

            return WorkerInputData(data)
        }

        /**
         * Wraps data as it is, without checking which keys are present.
         */
        fun create(data: Data): WorkerInputData {
            return WorkerInputData(data)
        }
    }
}
