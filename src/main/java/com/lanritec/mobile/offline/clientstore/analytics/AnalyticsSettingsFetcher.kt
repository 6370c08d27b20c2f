/*
 * Fetches the client store analytics configuration from the server and passes it to
 * ClientStoreErrorReporter.configure. configureAnalytics blocks its caller until
 * obtainClientStoreAnalyticSettings has finished an authenticated request, then parses the
 * returned text as JSON.
 */
package com.lanritec.mobile.offline.clientstore.analytics

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.utils.color.await
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject

internal object AnalyticsSettingsFetcher {

    /**
     * Appends "EventLogger/EventAlerts" and the given service name as path segments to the server
     * URL.
     */
    private fun getClientStoreAnalyticSettingsURL(serviceName: String) =
        PegaCoreHolder.getPegaCore().getServerUrl()?.newBuilder()
            ?.addPathSegments("EventLogger/EventAlerts")
            ?.addPathSegments(serviceName)?.build().toString()

    /**
     * A body that is not valid JSON makes the JSONObject constructor throw a JSONException here.
     */
    fun configureAnalytics() = runBlocking {
        val response = GlobalScope.async {
            obtainClientStoreAnalyticSettings()
        }.await()

        val clientStoreConfiguration = JSONObject(response)
        ClientStoreErrorReporter.configure(clientStoreConfiguration)
    }

    private suspend fun obtainClientStoreAnalyticSettings() : String {
        // Kept as "{}" on an unsuccessful or bodyless response, so parseFilteringMode finds no
        // "PRPCClientStore" key and falls back to the stored mode.
        var settings = "{}"
        val request = Request.Builder()
            .url(getClientStoreAnalyticSettingsURL("pzEventLoggerConfigurationService"))
            .build()
        val call = PegaCoreHolder.getPegaCore().authClient.newCall(request)
        val httpResponse = call.await()
        if (httpResponse != null && httpResponse.isSuccessful) {
            val responseBody = httpResponse.body?.string()
            responseBody?.let { settings = responseBody }
        }
        return settings
    }

}
