/*
 * Writes a list of custom table metadata as one JSON object keyed by table name, where each value
 * is an object holding the escaped ctip.
 */
package com.lanritec.mobile.offline.clientstore.control

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CustomTableMetadata
import com.lanritec.mobile.offline.clientstore.transport.http.JsonValue
import com.lanritec.mobile.offline.clientstore.transport.http.JsonWriter

internal class CustomTableMetadataWriter(
    private val customTableMetadataList: List<CustomTableMetadata>
) : JsonValue {

    private fun writeTableMetadata(sink: JsonWriter, metadata: CustomTableMetadata) {
        sink.write("\"")
        sink.write(metadata.tableName)
        sink.write("\":")
        sink.write("{")
        sink.write("\"ctip\":")
        sink.write(escape(metadata.ctip))
        sink.write("}")
    }

    override fun write(sink: JsonWriter) {
        sink.write("{")
        val iterator = customTableMetadataList.iterator()
        // The first entry is written without a leading comma and each later one with it. Tables A
        // and B give {"A":{"ctip":...},"B":{"ctip":...}}, and an empty list gives {}.
        iterator.takeIf { it.hasNext() }?.let { writeTableMetadata(sink, it.next()) }
        while (iterator.hasNext()) {
            val customTableMetadata = iterator.next()
            sink.write(",")
            writeTableMetadata(sink, customTableMetadata)
        }

        sink.write("}")
    }
}
