/*
 * Fetches synchronization info from the server and, when parsing succeeds, stores the default
 * application and access-group names in preferences. obtainSynchronizationInformation blocks its
 * caller with runBlocking and calls getSynchronizationInfo. That method makes the HTTP call on the
 * IO dispatcher and parses the response on Default. Any non-null names are then stored before the
 * result is returned unchanged.
 */
package com.lanritec.mobile.offline.clientstore.sync

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.storage.PreferencesStore
import com.lanritec.mobileclient.sdk.utils.color.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import splitties.init.appCtx

/**
 * Constructing with the default arguments throws IllegalStateException if the core has no server
 * URL.
 */
class SynchronizationInfoService(
    private val client: OkHttpClient = PegaCoreHolder.getPegaCore().getOkHttpClient(),
    private val serviceURL: HttpUrl = PegaCoreHolder.getPegaCore().getServerUrl()
        ?: throw IllegalStateException("serviceURL not set")
) {

    companion object
    internal suspend fun getSynchronizationInfo(): SynchronizationInfo {
        val response =
            withContext(Dispatchers.IO) { client.newCall(SyncInfoRequestBuilder(serviceURL).build()).await() }
        return withContext(Dispatchers.Default) {
            // Any code other than exactly 200, or a null response, yields a Failure carrying that
            // code; a null response gives a null code.
            if (response != null && response.code == 200) {
                Logger.debug("SynchronizationInfoService", "REST call succeeded with code ${response.code}")
                SynchronizationInfo.parse(response.body?.string())
            } else {
                SynchronizationInfo.Failure("Service responded with unexpected code: ${response?.code}", response?.code)
            }
        }
    }

    fun obtainSynchronizationInformation(): SynchronizationInfo =
        runBlocking {
            val synchronizationInfo = getSynchronizationInfo()
            // A Failure result skips persistence and is returned as is.
            if (synchronizationInfo is SynchronizationInfo.Success) {
                persistApplicationName(synchronizationInfo.defaultApplicationName)
                persistAccessGroupName(synchronizationInfo.defaultAccessGroupName)
            }
            synchronizationInfo
        }

    private fun persistAccessGroupName(accessGroupName: String?) {
        // A null name leaves any previously stored value untouched.
        accessGroupName?.let {
            PreferencesStore(appCtx, "pega.core.prefs").putString("access_group_name", it)
        }
    }
    private fun persistApplicationName(appName: String?) {
        appName?.let {
            PreferencesStore(appCtx, "pega.core.prefs").putString("application_name", it)
        }
    }
}
