/*
 * Reads and writes NotificationsCategory.CategoryAction as a JSON object whose identifier,
 * iconName and title are all required strings, each handled by one shared String adapter from
 * Moshi.
 */
package com.lanritec.mobileclient.lib.notifications

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/* ktlint-disable */
internal class NotificationsCategory_CategoryActionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NotificationsCategory.CategoryAction>(){
    /**
     * selectName returns each name's position in this list: 0 for identifier, 1 for iconName, 2
     * for title, or -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("identifier",
            "iconName", "title")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "identifier")

    override fun fromJson(reader: JsonReader): NotificationsCategory.CategoryAction {
        reader.beginObject()
        var identifier: String? = null
        var iconName: String? = null
        var title: String? = null
        while (reader.hasNext()) {
            // The order of fields in the input does not matter, and a repeated name keeps its last
            // value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> identifier = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("identifier",
                        "identifier", reader)
                1 -> iconName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("iconName",
                        "iconName", reader)
                2 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
                        reader)
            }
        }
        reader.endObject()
        // A field absent from the object throws missingProperty, while one present as JSON null
        // has already thrown unexpectedNull above; no field has a default.
        return NotificationsCategory.CategoryAction(
            identifier = identifier ?: throw Util.missingProperty("identifier", "identifier",
                    reader),
            iconName = iconName ?: throw Util.missingProperty("iconName", "iconName", reader),
            title = title ?: throw Util.missingProperty("title", "title", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: NotificationsCategory.CategoryAction?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The fields are always written in the order identifier, iconName, title.
        writer.beginObject()
        writer.name("identifier")
        stringAdapter.toJson(writer, value.identifier)
        writer.name("iconName")
        stringAdapter.toJson(writer, value.iconName)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity 58 equals the final string's length, 21 + 36 + 1, so the builder never
        // grows.
        return buildString(58) {
                append("GeneratedJsonAdapter(")
                append("NotificationsCategory.CategoryAction")
                append(')')
            }
    }
}
