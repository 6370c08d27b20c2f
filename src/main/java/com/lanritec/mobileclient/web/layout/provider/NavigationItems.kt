/*
 * Turns map data into navigation items, and each item back into a map with the keys id, icon,
 * title and userInfo.
 */
package com.lanritec.mobileclient.web.layout.provider

class NavigationItems(val items: List<NavigationItem>) {

    /**
     * A null map or a missing or non-list "items" entry gives an empty list; entries with no id
     * are dropped.
     */
    constructor(map: Map<String, Any>?) : this(
        ((map?.get("items") as? List<Map<String, Any>>)?.filter { it["id"] != null }?.map { NavigationItem(it) } ?: emptyList()))

    class NavigationItem(id: String, val icon: String?, val title: String?, private val userInfo: Any?) {
        val itemId: String = id

        constructor(itemJson: Map<String, Any>) : this(
            itemJson["id"] as? String ?: "",
            itemJson["icon"] as? String,
            itemJson["title"] as? String,
            itemJson["userInfo"])

        fun toMap(): Map<String, Any?> {
            return mapOf("id" to itemId,
                    "icon" to icon,
                    "title" to title,
                    "userInfo" to userInfo)
        }
    }
}
