/*
 * Holds a list's content template: a title text plus optional description lines, status, icon and
 * format.
 */
package com.lanritec.mobileclient.lib.list

internal class ListContent(
    val title: ListText,
    val items: List<ListText>?,
    val status: ListText?,
    val icon: ListText?,
    val format: String?
) {

    /**
     * The title cast is not safe, so a missing or non-map title throws, while other keys fall back
     * to null.
     */
    constructor(map: Map<String, Any>) : this(
        title = ListText(map["title"] as Map<String, Any>),
        items = (map["description"] as? List<Map<String, Any>>)?.map { ListText(it) },
        status = (map["status"] as? Map<String, Any>)?.let { ListText(it) },
        icon = (map["icon"] as? Map<String, Any>)?.let { ListText(it) },
        format = map["format"] as? String
    )
}
