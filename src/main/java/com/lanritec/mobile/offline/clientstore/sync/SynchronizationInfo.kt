/*
 * Turns the raw service response text into either a Success, holding the download-estimation
 * settings and default names, or a Failure with a message. The companion parser returns Failure
 * instead of throwing when given null input or invalid JSON.
 */
package com.lanritec.mobile.offline.clientstore.sync

import com.lanritec.mobile.offline.clientstore.extensions.getLongOrNull
import com.lanritec.mobile.offline.clientstore.extensions.getStringOrNull
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.StringConverter
import org.json.JSONException
import org.json.JSONObject

sealed class SynchronizationInfo {
    data class Success(
        val isOfflineDownloadEstimationEnabled: Boolean,
        val offlineDownloadSize: Long?,
        val defaultApplicationName: String?,
        val defaultAccessGroupName: String?
    ) : SynchronizationInfo()

    class Failure(
        val message: String,
        val code: Int? = null
    ) : SynchronizationInfo()


    companion object : StringConverter<SynchronizationInfo> {
        /**
         * A missing or non-boolean isOfflineDownloadEstimationEnabled makes getBoolean throw
         * JSONException, so the whole result becomes Failure. The application name is read from
         * the key defaultAppName.
         */
        override fun parse(str: String?): SynchronizationInfo {
            if (str != null) {
                return try {
                    val jsonObject = JSONObject(str)
                    Success(
                        jsonObject.getBoolean("isOfflineDownloadEstimationEnabled"),
                        jsonObject.getLongOrNull("offlineDownloadSize"),
                        jsonObject.getStringOrNull("defaultAppName"),
                        jsonObject.getStringOrNull("defaultAccessGroupName")
                    )
                } catch (e: JSONException) {
                    // Only JSONException is caught, and the failure message embeds the full
                    // response text.
                    Logger.debug("SynchronizationInfoResponse", "Could not parse JSON: $str")
                    return Failure("Could not parse JSON: $str")
                }
            } else {
                return Failure("Could not parse null string")
            }
        }
    }
}
