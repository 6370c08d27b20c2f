/*
 * Holds one text binding of a list, with a required source string and an optional format and type.
 */
package com.lanritec.mobileclient.lib.list

internal class ListText(
    val source: String,
    val format: String?,
    val type: String?
) {

    constructor(map: Map<String, Any>) : this(
        source = map["source"] as String,
        format = map["format"] as? String,
        type = map["type"] as? String
    )
}
