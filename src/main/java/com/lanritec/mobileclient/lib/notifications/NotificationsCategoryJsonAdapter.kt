/*
 * Reads and writes NotificationsCategory as a JSON object with identifier and actions, handing the
 * string and the action list to adapters from the given Moshi. fromJson tracks in mask0 whether
 * actions appeared. If it did, the plain constructor runs; if not, a reflective call to the
 * default-arguments constructor lets the missing actions take the class's emptyList default.
 */
package com.lanritec.mobileclient.lib.notifications

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/* ktlint-disable */
internal class NotificationsCategoryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NotificationsCategory>(){
    private val options: JsonReader.Options = JsonReader.Options.of("identifier",
            "actions")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "identifier")

    private val listOfCategoryActionAdapter: JsonAdapter<List<NotificationsCategory.CategoryAction>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, NotificationsCategory.CategoryAction::class.java), emptySet(),
            "actions")

    /**
     * The reflective constructor is looked up on first need and then cached; two lookups at once
     * just store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<NotificationsCategory>? =
            null

    override fun fromJson(reader: JsonReader): NotificationsCategory {
        reader.beginObject()
        var identifier: String? = null
        var actions: List<NotificationsCategory.CategoryAction>? = null
        // mask0 starts with all bits set, and reading actions clears bit 1 (value 2), which turns
        // -1 into 0xfffffffd.
        var mask0 = -1
        while (reader.hasNext()) {
            // Unknown names are skipped together with their values, and an explicit JSON null for
            // either field throws.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> identifier = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("identifier",
                        "identifier", reader)
                1 -> {
                    actions = listOfCategoryActionAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("actions", "actions", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // Equality means actions was read, so every argument is present and the ordinary
        // constructor runs; identifier is required on both paths.
        if (mask0 == 0xfffffffd.toInt()) {
            return NotificationsCategory(
                identifier = identifier ?: throw Util.missingProperty("identifier", "identifier",
                        reader),
                actions = actions as List<NotificationsCategory.CategoryAction>
            )
        } else {
            val localConstructor: Constructor<NotificationsCategory> =
                    this.constructorRef ?:
                    NotificationsCategory::class.java.getDeclaredConstructor(String::class.java,
                    List::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // A mask0 still at -1 tells the default-arguments constructor to use the default for
            // actions, and the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                identifier ?: throw Util.missingProperty("identifier", "identifier", reader),
                actions,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: NotificationsCategory?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("identifier")
        stringAdapter.toJson(writer, value.identifier)
        writer.name("actions")
        listOfCategoryActionAdapter.toJson(writer, value.actions)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity 43 is the length of the final string, 21 + 21 + 1, so the builder never
        // grows.
        return buildString(43) {
                append("GeneratedJsonAdapter(")
                append("NotificationsCategory")
                append(')')
            }
    }
}
