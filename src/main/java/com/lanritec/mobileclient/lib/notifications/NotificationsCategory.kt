/*
 * Holds a notification category's identifier and its actions. It is built either from JSON through
 * Moshi or from an untyped map, where a missing or wrongly typed entry falls back to an empty
 * string or an empty list.
 */
package com.lanritec.mobileclient.lib.notifications

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationsCategory(
    val identifier: String,
    val actions: List<CategoryAction> = emptyList()) {

    constructor(data: Map<String, Any?>): this(
        identifier = data["identifier"] as? String? ?: "",
        actions = (data["actions"] as? List<Map<String, Any?>>)?.map(::CategoryAction) ?: emptyList())

    /**
     * Example: pyReply becomes Reply, and an identifier without the prefix comes back unchanged.
     */
    val identifierWithoutPy: String
        get() = identifier.removePrefix("py")

    @JsonClass(generateAdapter = true)
    data class CategoryAction(
            val identifier: String,
            val iconName: String,
            val title: String) {

        constructor(data: Map<String, Any?>): this(
                identifier = data["identifier"] as? String? ?: "",
                iconName = data["iconName"] as? String? ?: "",
                title = data["title"] as? String? ?: "")
    }
}
