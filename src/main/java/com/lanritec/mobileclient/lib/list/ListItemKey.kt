/*
 * Pairs an id with a type; the map form throws when either key is missing.
 */
package com.lanritec.mobileclient.lib.list

internal class ListItemKey(val id: String, val type: String) {
    constructor(map: Map<String, String>) : this(map["id"] as String, map["type"] as String)
}
