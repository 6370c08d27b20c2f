/*
 * Converts a Logbook to and from a JSON object with the six keys name, applicationName, userID,
 * url, isEnabled and event, using String, Boolean and LogEvent adapters taken from the given Moshi
 * instance. Reading first collects each known key into a local and skips unknown keys. A JSON null
 * for any known key throws at once. After the object ends, the four string values must all be
 * present and go to the constructor, while isEnabled and event replace the constructed defaults
 * only when they were read. Writing always emits all six keys in that fixed order.
 */
package com.lanritec.mobile.offline.clientstore.analytics.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class LogbookJsonAdapter(moshi: Moshi) : JsonAdapter<Logbook>() {

    /**
     * fromJson's when branches match on the position in this list (name is 0, event is 5), so
     * reordering or inserting names means renumbering those branches.
     */
    private val options = JsonReader.Options.of("name", "applicationName", "userID", "url", "isEnabled", "event")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "name")

    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "isEnabled")

    private val logEventAdapter = moshi.adapter<LogEvent>(LogEvent::class.java, emptySet(), "event")

    override fun fromJson(reader: JsonReader): Logbook? {
        var name: String? = null
        var applicationName: String? = null
        var userID: String? = null
        var url: String? = null
        var isEnabled: Boolean? = null
        var event: LogEvent? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key is not an error: each occurrence overwrites the local, so the
                // last value in the object wins.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> applicationName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("applicationName", "applicationName", reader)
                2 -> userID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userID", "userID", reader)
                3 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                4 -> isEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isEnabled", "isEnabled", reader)
                5 -> event = logEventAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event", reader)
                -1 -> reader.run {
                    skipName()
                    skipValue() }
            }
        }
        reader.endObject()

        // The constructor properties are required; the body properties keep their defaults when
        // absent.
        val result = Logbook(
                name ?: throw Util.missingProperty("name", "name", reader),
                applicationName ?: throw Util.missingProperty("applicationName", "applicationName", reader),
                userID ?: throw Util.missingProperty("userID", "userID", reader),
                url ?: throw Util.missingProperty("url", "url", reader))
        // If "isEnabled" was absent, the local is still null and the property keeps the value the
        // Logbook constructor gave it; if it was read as false, false replaces the default.
        result.isEnabled = isEnabled ?: result.isEnabled
        result.event = event ?: result.event
        return result
    }

    override fun toJson(writer: JsonWriter, value: Logbook?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("applicationName")
        stringAdapter.toJson(writer, value.applicationName)
        writer.name("userID")
        stringAdapter.toJson(writer, value.userID)
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.name("isEnabled")
        booleanAdapter.toJson(writer, value.isEnabled)
        writer.name("event")
        logEventAdapter.toJson(writer, value.event)
        writer.endObject()
    }

    /**
     * The capacity 29 is exactly the length of the built text "GeneratedJsonAdapter(Logbook)" (21
     * + 7 + 1 characters).
     */
    override fun toString(): String {
        return StringBuilder(29).apply {
            append("GeneratedJsonAdapter(").append("Logbook").append(')')
        }.toString()
    }
}
