/*
 * Search category built from constructor arguments or from a loosely typed map, where values of
 * the wrong type count as missing.
 */
package com.lanritec.mobileclient.lib.search

open class SearchCategory(
    val id: String,
    val title: String? = null,
    val iconUrl: String? = null,
    val userInfo: Any? = null
) {
    constructor(data: Map<String, Any?>) : this(
        id = data.get("id") as? String ?: "",
        title = data.get("title") as? String,
        iconUrl = data.get("iconUrl") as? String,
        userInfo = data.get("userInfo")
    )

    override fun hashCode() = id.hashCode()
    /**
     * Equality and hash use id only, so two categories with the same id are equal whatever their
     * title or icon.
     */
    override fun equals(other: Any?) = (other as? SearchCategory)?.id == id
}
