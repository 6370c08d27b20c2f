/*
 * Linear search for a key by value; both "no match" and a null map give null.
 */
package com.lanritec.mobileclient.web.layout.header

fun <K, V> findKeyByValue(map: Map<K, V>?, value: V): K? {
    // When several keys share the value, the first in the map's iteration order wins, which for a
    // LinkedHashMap is the earliest inserted.
    return map?.filterValues { it == value }?.keys?.firstOrNull()
}
