/*
 * Reads and writes the JSON object form of HeaderConfiguration, whose only key is "hidden".
 * fromJson records in a bit mask whether that key was seen. If it was, it calls the plain
 * constructor; if not, it calls a cached reflective constructor that applies the declared default.
 * toJson always writes the key.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * Generated JSON Adapter for [HeaderConfiguration] class.
 */
class HeaderConfigurationJsonAdapter(moshi: Moshi): JsonAdapter<HeaderConfiguration>() {

    private val options = JsonReader.Options.of("hidden")

    /**
     * Reads and writes the boolean for "hidden". A JSON null from it is rejected in fromJson
     * instead of being treated like an absent key.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "hidden")

    /**
     * Filled on first use and reused afterwards. Two threads racing here may each look it up and
     * store an equivalent Constructor.
     */
    @Volatile
    private var constructorRef: Constructor<HeaderConfiguration>? = null

    override fun fromJson(reader: JsonReader): HeaderConfiguration {
        var hidden = false

        // All bits start set, and bit 0 is cleared once "hidden" is read. So -1 means absent and
        // 0xfffffffe means present. A repeated key keeps the last value and leaves the mask
        // unchanged.
        var mask0 = -1
        reader.beginObject()
        loop@ while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    hidden = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hidden", "hidden", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()

        if (mask0 == 0xfffffffe.toInt()) {
            return HeaderConfiguration(hidden)
        } else {
            val localConstructor: Constructor<HeaderConfiguration> = this.constructorRef ?: run{
                // Resolves the constructor taking the boolean, an Int mask and the marker. A set
                // bit 0 in the mask makes it use the declared default, so the placeholder false
                // held in hidden is ignored.
                this.constructorRef = HeaderConfiguration::class.java.getDeclaredConstructor(kotlin.Boolean::class.javaPrimitiveType, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef!!
            }
            return localConstructor.newInstance(hidden, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, configuration: HeaderConfiguration?): Unit {
        if (configuration == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("hidden")
        booleanAdapter.toJson(writer, configuration.hidden)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "HeaderConfiguration" + ")"
    }
}
