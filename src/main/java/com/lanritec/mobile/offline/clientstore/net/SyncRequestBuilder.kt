/*
 * Builds the POST request for the synchronization service from a JsonPayload. Headers come from
 * the payload's flags and fields plus the protocol version in SettingsStore, and the optional map
 * is added as URL query parameters. The body is written later by SyncRequestBody, which streams
 * the payload as JSON and then notifies the SyncListener. SettingsStore is injected in init,
 * before buildRequest can read it.
 */
package com.lanritec.mobile.offline.clientstore.net

import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.net.CommunicationHandler.SyncListener
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore
import com.lanritec.mobile.offline.clientstore.transport.http.JsonPayload
import com.lanritec.mobile.offline.clientstore.transport.http.JsonWriter
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import java.net.URISyntaxException
import javax.inject.Inject

class SyncRequestBuilder(
    private val synchronizationUrl: String,
    private val headers: Map<String, String>?,
    private val listener: SyncListener?
) {
    @Inject
    internal lateinit var preferences: SettingsStore


    init {
        ClientStoreHolder.component.injectFilterTask(this);
    }

    /**
     * Creates the HTTP request for the synchronization service.
     */
    @Throws(URISyntaxException::class)
    fun buildRequest(requestData: JsonPayload): Request {
        val headersBuilder = Headers.Builder()
            .add("Content-Type", "application/json")

        // Each flag adds its header only when true, and a false flag leaves the header out.
        if (requestData.isGzip) {
            headersBuilder.add("Pega-After-Bundle", "true")
        }

        if (requestData.isEnabled) {
            headersBuilder.add("Pega-Actions-Only", "true")
        }

        headersBuilder.add(
            "Pega-DataSync-Protocol-Version",
            preferences.clientProtocolVersion.toString()
        )

        // The installation ID, synchronization ID and timestamp come from the payload's name,
        // source and version. CommunicationHandler logs these same three headers.
        headersBuilder.add("Pega-Installation-Id", requestData.name)
            .add("Pega-Synchronization-Id", requestData.source)
            .add("Pega-Skip-Stream", "true")
            .add(
                "Pega-Synchronization-Timestamp",
                requestData.version.toString()
            )

        val url = synchronizationUrl.toHttpUrlOrNull()?.let {
            val urlBuilder = it.newBuilder()
            // Each map entry becomes an encoded query parameter, e.g. "mode" to "full" gives
            // ?mode=full, and a null map adds none.
            headers?.let { header ->
                for (entry in header) {
                    urlBuilder.addQueryParameter(entry.key!!, entry.value!!)
                }
            }
            urlBuilder.build()
        } ?: throw URISyntaxException(
            synchronizationUrl, "Synchronization url is not well-formed URL"
        )

        val requestBuilder = Request.Builder()
            .url(url)
            .post(SyncRequestBody(requestData))
            .headers(headersBuilder.build())

        return requestBuilder.build()
    }

    /**
     * Request body that writes the synchronization payload as JSON and notifies the listener.
     */
    inner class SyncRequestBody(private val requestData: JsonPayload) : RequestBody() {

        override fun contentType(): MediaType {
            return "application/json".toMediaType()
        }

        /**
         * The JSON goes straight into the OkHttp sink, and the sink is closed before the listener
         * runs, so onResult fires only after the whole payload is written. If writeJson throws,
         * the listener is not called.
         */
        override fun writeTo(sink: BufferedSink) {
            val synchronizationWriter = JsonWriter(sink, false)
            requestData.writeJson(synchronizationWriter)
            sink.close()
            listener?.onResult(requestData.isEnabled)
        }

    }
}
