/*
 * Converts RecorderConfiguration to and from a JSON object with Moshi, matching the four keys
 * listed in options. fromJson accepts keys in any order, skips unknown keys and rejects explicit
 * nulls. It records which fields were seen in a bit mask. When all four are present it calls the
 * primary constructor. Otherwise it calls a defaults-aware constructor through reflection, so
 * missing fields get the data class defaults. toJson always writes all four fields in a fixed
 * order.
 */
package com.lanritec.mobileclient.web.locationrecorder.storage.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class RecorderConfigurationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RecorderConfiguration>() {
    /**
     * The index of each name here must match the when branches 0 to 3 in fromJson. selectName
     * returns -1 for a key not in this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("highAccuracy",
            "distanceFilter", "timeFilter", "workingPeriod")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "highAccuracy")

    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(),
            "distanceFilter")

    /**
     * This one Int adapter is shared by timeFilter and workingPeriod.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "timeFilter")

    @Volatile
    private var constructorRef: Constructor<RecorderConfiguration>? = null

    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("RecorderConfiguration").append(')') }

    override fun fromJson(reader: JsonReader): RecorderConfiguration {
        // These starting values are placeholders. Wherever the mask bit is still set, the
        // constructor replaces them with the class defaults.
        var highAccuracy: Boolean? = false
        var distanceFilter: Float? = 0f
        var timeFilter: Int? = 0
        var workingPeriod: Int? = 0
        // Starts as all ones. Reading a field clears bit 0 for highAccuracy, bit 1 for
        // distanceFilter, bit 2 for timeFilter and bit 3 for workingPeriod.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
            0 -> {
                highAccuracy = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "highAccuracy", "highAccuracy", reader)
                mask0 = mask0 and 0x0000_0001.inv()
            }
            1 -> {
                distanceFilter = floatAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("distanceFilter", "distanceFilter", reader)
                mask0 = mask0 and 0x0000_0002.inv()
            }
            2 -> {
                timeFilter = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeFilter",
                        "timeFilter", reader)
                mask0 = mask0 and 0x0000_0004.inv()
            }
            3 -> {
                workingPeriod = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("workingPeriod", "workingPeriod", reader)
                mask0 = mask0 and 0x0000_0008.inv()
            }
            -1 -> {
                // Unknown name, skip it.
                reader.skipName()
                // Both the key and its value are consumed, so the loop resumes at the next key.
                reader.skipValue()
            }
            }
        }
        reader.endObject()
        // -16 is all ones with the low four bits cleared, meaning every field was read. For
        // example, JSON with only highAccuracy and timeFilter ends with mask0 = -6, so
        // distanceFilter becomes 5f and workingPeriod becomes 0.
        if (mask0 == -16) {
            return RecorderConfiguration(
                    highAccuracy = highAccuracy!!,
                    distanceFilter = distanceFilter!!,
                    timeFilter = timeFilter!!,
                    workingPeriod = workingPeriod!!)
        }
        // The constructor lookup is cached. Concurrent first calls may each look it up, and either
        // result works.
        val localConstructor = this.constructorRef ?: RecorderConfiguration::class.java.getDeclaredConstructor(Boolean::class.java,
                Float::class.java, Int::class.java, Int::class.java, Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The constructor uses mask0 to choose which arguments take defaults. The trailing null
        // fills the marker parameter.
        return localConstructor.newInstance(
                highAccuracy, distanceFilter, timeFilter, workingPeriod, mask0, null)
    }

    /**
     * A null configuration is rejected instead of being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: RecorderConfiguration?) {
        if (value_ == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // All four keys are always written, so reading this output back takes the direct
        // constructor path.
        writer.beginObject()
        writer.name("highAccuracy")
        booleanAdapter.toJson(writer, value_.highAccuracy)
        writer.name("distanceFilter")
        floatAdapter.toJson(writer, value_.distanceFilter)
        writer.name("timeFilter")
        intAdapter.toJson(writer, value_.timeFilter)
        writer.name("workingPeriod")
        intAdapter.toJson(writer, value_.workingPeriod)
        writer.endObject()
    }
}
