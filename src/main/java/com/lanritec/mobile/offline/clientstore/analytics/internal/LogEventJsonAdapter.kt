/*
 * Reads and writes a LogEvent as a JSON object with exactly the fields eventType and eventData.
 * Reading fills two nullable locals in any key order and skips unknown keys. It throws if either
 * field is explicitly null or missing, so every LogEvent it returns has both fields. Writing
 * always emits both fields in a fixed order and rejects a null LogEvent.
 */
package com.lanritec.mobile.offline.clientstore.analytics.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class LogEventJsonAdapter(moshi: Moshi) : JsonAdapter<LogEvent>() {

    /**
     * The option indices 0 and 1 are what selectName returns in the when below.
     */
    private val options = JsonReader.Options.of("eventType", "eventData")

    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "eventType")

    /**
     * Values are typed Any, so by Moshi's standard object handling, numbers read back from JSON
     * come out as Double.
     */
    private val mapAdapter = moshi.adapter<MutableMap<String, Any>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(), "eventData")

    override fun fromJson(reader: JsonReader): LogEvent? {
        var eventType: Int? = null
        var eventData: MutableMap<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws here, while a missing key is caught after the loop.
                0 -> eventType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventType", "eventType", reader)
                1 -> eventData = mapAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventData", "eventData", reader)
                -1 -> reader.run{
                    skipName()
                    skipValue() }
            }
        }
        reader.endObject()

        // For example, {"eventType":3} alone fails here with a missing-property error for
        // eventData.
        return LogEvent(
                eventType ?: throw Util.missingProperty("eventType", "eventType", reader),
                eventData ?: throw Util.missingProperty("eventData", "eventData", reader))

    }

    override fun toJson(writer: JsonWriter, value: LogEvent?) {
        if (value == null) {
            // A null LogEvent is rejected; callers that need null must wrap the adapter with
            // nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("eventType")
        intAdapter.toJson(writer, value.eventType)
        writer.name("eventData")
        mapAdapter.toJson(writer, value.eventData)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(30).apply {
            append("GeneratedJsonAdapter(").append("LogEvent").append(')')
        }.toString()
    }
}
