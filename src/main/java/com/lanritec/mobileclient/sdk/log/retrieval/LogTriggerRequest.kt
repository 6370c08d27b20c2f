/*
 * Holds the server's log trigger; a null logLevel means no logs were requested, so nothing is
 * sent.
 */
package com.lanritec.mobileclient.sdk.log.retrieval

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class LogTriggerRequest(
    val logLevel: String?,
    val startTimestamp: Long?,
    val endTimestamp: Long?
) {
    fun hasLogLevel(): Boolean {
        return logLevel != null
    }
}
