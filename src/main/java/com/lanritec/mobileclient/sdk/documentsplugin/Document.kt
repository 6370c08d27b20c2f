/*
 * Carries a document's id, name, size and type between a loosely typed map and a JavaScriptValue
 * map that uses the same four keys.
 */
package com.lanritec.mobileclient.sdk.documentsplugin

import com.lanritec.mobileclient.sdk.js.JavaScriptValue

data class Document (
    val id: String?,
    private val name: String?,
    private val size: Long?,
    private val type: String?
) {
    /**
     * Entries of the wrong type become null, and a size of 3.7 is truncated to 3.
     */
    constructor(map: Map<String, Any>): this(
        id = (map["id"] as? String),
        name = (map["name"] as? String),
        size = (map["size"] as? Number)?.toLong(),
        type = (map["type"] as? String)
    )

    fun toMap() = JavaScriptValue(
        mapOf(
            "id" to id,
            "name" to name,
            "size" to size,
            "type" to type
        )
    )
}
