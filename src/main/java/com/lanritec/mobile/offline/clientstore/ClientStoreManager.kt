/*
 * Process-wide entry point to the client store, built lazily once by getInstance: construction
 * injects the manager service, then initialize configures it from the core holder's server URL,
 * channel id and non-empty navigation parameters. Actions, queries, status snapshots and sync
 * starts are forwarded to that injected service.
 */
package com.lanritec.mobile.offline.clientstore

import android.content.Context
import android.database.Cursor
import com.lanritec.mobile.offline.clientstore.analytics.AnalyticsSettingsFetcher
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.model.Action
import com.lanritec.mobile.offline.clientstore.sync.SynchronizationInfo
import com.lanritec.mobile.offline.clientstore.sync.SynchronizationInfoService
import com.lanritec.mobile.offline.clientstore.sync.SynchronizationSizeDialog
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import javax.inject.Inject

class ClientStoreManager : ClientStoreRunner {

    /**
     * Filled by the injection call in init, so ClientStoreHolder.component must be ready before
     * the first instance is made, or any use of this lateinit field fails.
     */
    @Inject
    lateinit var managerService: ClientStoreManagerService
    val syncState: SynchronizationInfoService = SynchronizationInfoService()

    init {
        ClientStoreHolder.component.injectClientStore(this)
    }

    companion object {
        private var initialized: Boolean = false

        /**
         * Runs on first getInstance; the initialized flag is set only after initialize returns, so
         * a throwing initialize leaves wasInitialized false.
         */
        private val lazyInstance: ClientStoreManager by lazy {
            val manager = ClientStoreManager()
            val params = buildParams()
            // getServerUrl returns the channel id, which fills the channelId parameter here.
            manager.initialize(ClientStoreConfiguration(getServerHttpUrl(), params, getServerUrl()))
            setInitializedFlag(true)
            manager
        }

        fun getServerUrl() = PegaCoreHolder.pegaCore.channelId
        fun getServerHttpUrl() = PegaCoreHolder.pegaCore.getServerUrl()
        fun getUrlParams() = buildParams()
        fun getInstance() = lazyInstance

        fun flushAnalytics() {
            AnalyticsSettingsFetcher.configureAnalytics()
        }

        fun checkSynchronization(context: Context, synchronizationInfo: SynchronizationInfo.Success): Boolean {
            return SynchronizationSizeDialog(context).isSyncAllowed(synchronizationInfo)
        }

        fun wasInitialized(): Boolean {
            return initialized
        }

        fun setInitializedFlag(value: Boolean) {
            initialized = value
        }

        private fun buildParams(): MutableMap<String, String> {
            val params = mutableMapOf<String, String>()
            // Only non-empty values are added, so an empty portal leaves the map without a
            // "portal" key; navigationRule is stored under "mainNav".
            if (PegaCoreHolder.pegaCore.accessGroup != "") params["accessGroup"] = PegaCoreHolder.pegaCore.accessGroup
            if (PegaCoreHolder.pegaCore.portal != "") params["portal"] = PegaCoreHolder.pegaCore.portal
            if (PegaCoreHolder.pegaCore.navigationRule != "") params["mainNav"] = PegaCoreHolder.pegaCore.navigationRule
            return params
        }
    }

    fun execute(action: Action) = managerService.addAction(action)

    override fun getSnapshot() = managerService.getStatus()

    /**
     * Analytics setup follows service configuration on every call.
     */
    fun initialize(configuration: ClientStoreConfiguration) {
        managerService.configure(configuration)
        AnalyticsSettingsFetcher.configureAnalytics()
    }

    fun isReady(): Boolean = managerService.isReady()

    fun query(query: String, args: Array<String>): Cursor = managerService.query(query, args)

    override fun start() {
        managerService.startSync(false)
    }
}
