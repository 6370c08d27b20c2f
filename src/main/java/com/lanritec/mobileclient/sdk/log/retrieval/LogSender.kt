/*
 * Posts collected log lines to the server's event logger endpoint as a form field that holds a
 * one-element JSON array. buildRequest appends the path to the service URL. buildBody wraps the
 * joined lines, the user name and the app label in the entry classes. send runs the call
 * synchronously and leaves the caller to close the response.
 */
package com.lanritec.mobileclient.sdk.log.retrieval

import android.os.Build
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import splitties.init.appCtx

internal class LogSender(private val serviceUrl: HttpUrl) {
    private val httpClient: OkHttpClient = OkHttpClient()
    private val moshi: Moshi = Moshi.Builder().build()
    private val entryAdapter = moshi.adapter(RequestJsonDeviceLogsEntry::class.java)

    private fun buildRequest(username: String, logs: List<String>): Request {
        val url = serviceUrl.newBuilder()
            .addPathSegments("EventLogger/EventAlerts/pzEventLoggerService")
            .build()
        return Request.Builder()
            .url(url)
            .post(buildBody(username, logs))
            .build()
    }

    private fun buildBody(username: String, logs: List<String>): RequestBody {
        val applicationName = appCtx.applicationInfo.loadLabel(appCtx.packageManager).toString()
        // Lines are joined with newlines, so ["a", "b"] becomes "a\nb" in pxLog.
        val logText = logs.joinToString(separator = "\n")
        val data = RequestJsonEntryData(username, logText, applicationName)
        val entry = RequestJsonDeviceLogsEntry(data = data)
        return FormBody.Builder()
            .add("requestJSON", "[${entryAdapter.toJson(entry)}]")
            .build()
    }

    fun send(username: String, logs: List<String>): Response {
        return httpClient.newCall(buildRequest(username, logs)).execute()
    }

    @JsonClass(generateAdapter = true)
    class RequestJsonDeviceLogsEntry(
        val name: String = "DeviceLogs",
        val data: RequestJsonEntryData
    )

    /**
     * Defaults are read each time an instance is built, so device model and OS version come from
     * the running device.
     */
    @JsonClass(generateAdapter = true)
    class RequestJsonEntryData(
        val pxOperatorID: String,
        val pxLog: String,
        val pxMobileApplicationName: String,
        val pxDeviceModel: String? = Build.MODEL,
        val pxHybridClientVersion: String = "8.6.302",
        val pxOSName: String = "Android",
        val pxOSVersion: String? = Build.VERSION.RELEASE
    )
}
