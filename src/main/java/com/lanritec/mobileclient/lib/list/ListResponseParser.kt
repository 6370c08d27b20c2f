/*
 * Streams list items out of a JSON response body, decoding only the top-level pxResults array one
 * item at a time and skipping every other field. The returned sequence is lazy, so nothing is read
 * until it is iterated.
 */
package com.lanritec.mobileclient.lib.list

import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import okhttp3.ResponseBody

internal class ListResponseParser(moshi: Moshi) {
    private val adapter = moshi.adapter(RemoteListItem::class.java)

    fun fromJson(response: ResponseBody): Sequence<RemoteListItem> {
        val reader = JsonReader.of(response.source())

        // The response is closed only after the whole object has been read, so a caller that stops
        // iterating early leaves it open.
        return sequence {
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(PX_RESULTS_OPTIONS)) {
                    0 -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // A JSON null item makes the adapter return null, and the assertion
                            // then throws.
                            yield(adapter.fromJson(reader)!!)
                        }
                        reader.endArray()
                    }
                    else -> reader.skipNameAndValue()
                }
            }
            reader.endObject()
            response.close()
        }
    }

    companion object {
        /**
         * Prepared once so selectName can match the field, returning 0 for pxResults and -1 for
         * anything else.
         */
        val PX_RESULTS_OPTIONS = JsonReader.Options.of("pxResults")
    }
}
