/*
 * Converts LocationDataMapper.ActionData to and from a JSON object with the keys attributes,
 * columns and locations. Field values are handled by three delegate adapters taken from the Moshi
 * instance at construction, so location lists use whatever Location adapter that instance holds,
 * such as LocationJsonAdapter. While reading, a bit mask records which defaulted fields were
 * present. The adapter then calls either the primary constructor or a cached reflective
 * constructor that fills the missing defaults. Writing names all three keys in a fixed order.
 */
package com.lanritec.mobileclient.web.locationrecorder.controller

import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LocationDataMapper_ActionDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LocationDataMapper.ActionData>() {

    /**
     * The indices 0, 1 and 2 returned by selectName match the when branches in fromJson.
     * Reordering these names would send values to the wrong fields.
     */
    private val options = JsonReader.Options.of("attributes", "columns", "locations")

    /**
     * Nullable, so a JSON null for attributes is accepted and kept as null.
     */
    private val stringAdapter = moshi.adapter<String?>(String::class.java, emptySet(),
        "attributes")

    private val listOfStringAdapter = moshi.adapter<List<String>>(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "columns")

    /**
     * The element adapter is resolved through Moshi, so how a Location is encoded depends on the
     * adapters registered there.
     */
    private val listOfLocationAdapter = moshi.adapter<List<Location>>(
        Types.newParameterizedType(List::class.java, Location::class.java),
        emptySet(), "locations")

    /**
     * Marked volatile so that a constructor looked up on one thread is seen by the others. If
     * threads race, each may repeat the lookup, but they end up with the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<LocationDataMapper.ActionData>? = null

    override fun toString(): String {
        val sb = StringBuilder(51).append("GeneratedJsonAdapter(").append("LocationDataMapper.ActionData")
        sb.append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): LocationDataMapper.ActionData {

        var attributes: String? = null
        var columns: List<String>? = null
        var locations: List<Location>? = null
        // Each bit stays set while the matching defaulted property has not been read
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // Returns -1 for any name not listed in options.
            when (reader.selectName(options)) {
                0 -> {
                    attributes = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // A JSON null for columns is rejected instead of falling back to the default
                    // labels.
                    columns = listOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("columns", "columns", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                // locations has no default, so it has no mask bit. Whether it is missing is
                // checked only after the loop.
                2 -> locations = listOfLocationAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("locations", "locations", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Discards the unknown field's value so the loop continues at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If both defaulted fields were read, the mask is -1 with bits 0 and 1 cleared, which is
        // 0xfffffffc. If only attributes was read, it stays 0xfffffffe, so bit 1 is still set and
        // the default-filling path below supplies columns.
        if (mask0 == 0xfffffffc.toInt()) {
            // The cast cannot fail, because bit 1 is cleared only after columns received a
            // non-null value.
            return LocationDataMapper.ActionData(
                attributes,
                columns as List<String>,
                locations ?: throw Util.missingProperty("locations", "locations", reader)
            )
        }
        // This is the Kotlin default-arguments constructor: the three fields, then an Int mask
        // whose set bits pick the parameters to replace with defaults, then a marker parameter.
        val localConstructor = this.constructorRef ?: LocationDataMapper.ActionData::class.java
            .getDeclaredConstructor(String::class.java, List::class.java, List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
        // The trailing null fills the marker parameter.
        return localConstructor.newInstance(
            attributes,
            columns,
            locations ?: throw Util.missingProperty("locations", "locations", reader),
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, data: LocationDataMapper.ActionData?) {

        // A null value fails here, before anything is written.
        if (data == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("attributes")
        stringAdapter.toJson(writer, data.attributes)
        writer.name("columns")
        listOfStringAdapter.toJson(writer, data.columns)
        writer.name("locations")
        listOfLocationAdapter.toJson(writer, data.locations)
        writer.endObject()
    }
}
