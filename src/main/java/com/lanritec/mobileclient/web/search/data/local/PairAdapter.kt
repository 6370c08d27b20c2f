package com.lanritec.mobileclient.web.search.data.local

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

/**
 * Moshi adapter for one key of a client store row key: the JSON object `{"column":"value"}`
 * read as the pair (column, value) and written back the same way.
 */
internal class PairAdapter {

    @FromJson
    fun fromJson(json: Map<String, String>): Pair<String, String> {
        // Exactly one key is required. An empty object or one with two keys throws
        // JsonDataException, so no entry is silently dropped.
        val entry = json.entries.singleOrNull() ?: throw JsonDataException("Expected one key, got ${json.keys}")
        return entry.key to entry.value
    }

    @ToJson
    fun toJson(pair: Pair<String, String>): Map<String, String> = mapOf(pair.first to pair.second)
}
