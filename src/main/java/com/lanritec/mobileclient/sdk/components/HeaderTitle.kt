/*
 * Parses a header title as text or image.
 */
package com.lanritec.mobileclient.sdk.components

internal class HeaderTitle(val type: Type, val value: String?) {
    enum class Type {
        TEXT,
        IMAGE,
    }

    internal companion object {
        fun parseType(map: Map<String, String>?) = map?.get("type")?.uppercase()

        fun parseValue(map: Map<String, String>?) = map?.get("value")
    }

    constructor(map: Map<String, String>?) : this(
        type = Type.valueOf(parseType(map) ?: Type.TEXT.name),
        value = parseValue(map),
    )
}
