/*
 * Converts LogTriggerRequest to and from a JSON object with the keys logLevel, startTimestamp and
 * endTimestamp. Reading looks up each key by its index in a fixed options table, hands the value
 * to Moshi's String or boxed Long adapter, and skips unknown keys, so absent fields stay null.
 * Writing emits all three names, even when their values are null.
 */
package com.lanritec.mobileclient.sdk.log.retrieval

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class LogTriggerRequestJsonAdapter(moshi: Moshi): JsonAdapter<LogTriggerRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("logLevel", "startTimestamp", "endTimestamp")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "logLevel")
    /**
     * The boxed Long type lets a JSON null decode to null instead of failing.
     */
    private val longAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "startTimestamp")

    override fun fromJson(reader: JsonReader): LogTriggerRequest {
        reader.beginObject()
        var logLevel: String? = null
        var startTimestamp: Long? = null
        var endTimestamp: Long? = null
        while (reader.hasNext()) {
            // selectName returns the key's index in options, so 0, 1 and 2 follow the order given
            // there, and -1 marks an unknown key.
            when (reader.selectName(options)) {
                0 -> logLevel = stringAdapter.fromJson(reader)
                1 -> startTimestamp = longAdapter.fromJson(reader)
                2 -> endTimestamp = longAdapter.fromJson(reader)
                -1 -> {
                    // An unmatched name is left unread, so it is skipped before its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return LogTriggerRequest(
            logLevel = logLevel,
            startTimestamp = startTimestamp,
            endTimestamp = endTimestamp
        )
    }

    override fun toJson(writer: JsonWriter, request: LogTriggerRequest?) {
        // A null request is rejected here, so nullable values need a nullSafe wrapper.
        if (request == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("logLevel")
        stringAdapter.toJson(writer, request.logLevel)
        writer.name("startTimestamp")
        longAdapter.toJson(writer, request.startTimestamp)
        writer.name("endTimestamp")
        longAdapter.toJson(writer, request.endTimestamp)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(39)
            .append("GeneratedJsonAdapter(").append("LogTriggerRequest").append(')')
            .toString()
    }
}
