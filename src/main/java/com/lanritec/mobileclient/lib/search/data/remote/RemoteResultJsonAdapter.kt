/*
 * Reads one JSON object into a RemoteResult, so Moshi can use it for each element when
 * RemoteResult.jsonAdapter parses a list. Field names are matched by index against the options
 * table. Unknown names are skipped. A description given as a single string becomes a one-item
 * list. Writing JSON is not supported.
 */
package com.lanritec.mobileclient.lib.search.data.remote

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types

internal class RemoteResultJsonAdapter {
    private val moshi = Moshi.Builder().build()
    /**
     * The order of these names fixes the indexes the when in fromJson matches on: 0 is id and 5 is
     * userInfo.
     */
    private val options = JsonReader.Options.of("id", "title", "description", "categoryId", "iconUrl", "userInfo")
    private val stringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "id")
    private val listAdapter = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "description")

    @FromJson
    fun fromJson(reader: JsonReader): RemoteResult {
        var id: String? = null
        var title: String? = null
        var description: List<String>? = null
        var categoryId: String? = null
        var iconUrl: String? = null
        var userInfo: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returns -1 for a name that is not in options, so both the name
                    // and its value must be skipped to reach the next field.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> id = stringAdapter.fromJson(reader)
                1 -> title = stringAdapter.fromJson(reader)
                2 -> {
                    // Description may come either as a list or as a single string.
                    if (reader.peek() == JsonReader.Token.BEGIN_ARRAY) {
                        description = listAdapter.fromJson(reader)
                    } else {
                        // For example, "description": "a" becomes ["a"], the same shape as the
                        // array form.
                        description = stringAdapter.fromJson(reader)?.let { listOf(it) }
                    }
                }
                3 -> categoryId = stringAdapter.fromJson(reader)
                4 -> iconUrl = stringAdapter.fromJson(reader)
                5 -> userInfo = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()

        return RemoteResult(
            id = id,
            title = title,
            description = description,
            categoryId = categoryId,
            iconUrl = iconUrl,
            userInfo = userInfo,
        )
    }

    /**
     * Any call to toJson throws, so this adapter can only read JSON.
     */
    @ToJson
    fun toJson(result: RemoteResult): Any {
        throw NotImplementedError(
            "Required by moshi:1.12.0 even when it's not used anywhere."
        )
    }

    override fun toString() = "JsonAdapter(RemoteResult)"
}
