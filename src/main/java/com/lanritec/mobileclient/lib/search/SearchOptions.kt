/*
 * Reads per-panel search options from a map; displayAsRoot defaults to true when it is absent or
 * not a Boolean.
 */
package com.lanritec.mobileclient.lib.search

class SearchOptions(data: Map<String, Any?>) {
    val defaultCategory = data.get("defaultCategory") as? String
    val categories = data.get("categories") as? List<String>
    val displayAsRoot = data.get("displayAsRoot") as? Boolean ?: true
}
