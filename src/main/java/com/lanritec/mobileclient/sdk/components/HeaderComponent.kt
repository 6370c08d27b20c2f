/*
 * Builds a header model from an untyped map of hidden flag, title and left and right buttons.
 */
package com.lanritec.mobileclient.sdk.components

internal class HeaderComponent(
    val hidden: Boolean?,
    val title: HeaderTitle,
    val leftItems: List<ViewComponent.Header.HeaderButton>?,
    val rightItems: List<ViewComponent.Header.HeaderButton>?,
) {

    internal companion object {
        /**
         * Anything that is not a list yields null. Each element is cast to a map and converted by
         * `ActionFactoryKt.fromMap`.
         */
        fun parseButtons(items: Any?) =
            (items as? List<Map<String, Any>>)?.map { ActionFactoryKt.fromMap(it) }

        fun parseHidden(map: Map<String, Any>) = map.getBoolean("hidden")
    }

    constructor(headerMap: Map<String, Any>) : this(
        hidden = parseHidden(headerMap),
        title = HeaderTitle(headerMap["title"] as? Map<String, String>),
        leftItems = parseButtons(headerMap["leftItems"]),
        rightItems = parseButtons(headerMap["rightItems"]),
    )
}
