/*
 * Builds the upload body as the text "requestJSON=" followed by a JSON array with one writeJson
 * object per logbook, sent as plain UTF-8 text. Logbooks appear in list order; an empty list gives
 * "requestJSON=[]".
 */
package com.lanritec.mobile.offline.clientstore.analytics.internal

import com.squareup.moshi.JsonWriter
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class LogbookRequestBody(private val logbooks: List<Logbook>) : RequestBody() {

    override fun contentType(): MediaType {
        return "text/plain; charset=utf-8".toMediaType()
    }

    override fun writeTo(sink: BufferedSink) {
        sink.writeUtf8("requestJSON=")
        val writer = JsonWriter.of(sink)
        writer.beginArray()
        for (logbook in logbooks) {
            logbook.writeJson(writer)
        }
        writer.endArray()
        writer.close()
    }
}
