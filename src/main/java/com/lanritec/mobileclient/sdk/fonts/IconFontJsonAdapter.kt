/*
 * Reads and writes an IconFont as a JSON object with fileName and icons keys, passing each value
 * to an adapter taken from the shared Moshi instance. Reading keeps both fields in nullable locals
 * and skips unknown keys. The object is built only after the closing brace, so a missing key is
 * reported once the whole object has been read.
 */
package com.lanritec.mobileclient.sdk.fonts

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class IconFontJsonAdapter(
  moshi: Moshi
) : JsonAdapter<IconFont>() {
  /**
   * selectName returns 0 for fileName, 1 for icons and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("fileName", "icons")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "fileName")

  private val iconsAdapter: JsonAdapter<Map<String, IconGlyph>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      IconGlyph::class.java), emptySet(), "icons")

  override fun fromJson(reader: JsonReader): IconFont {
    var fileName: String? = null
    var icons: Map<String, IconGlyph>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last one wins.
      when (reader.selectName(options)) {
        0 -> fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileName",
            "fileName", reader)
        1 -> icons = iconsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("icons", "icons",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An explicit JSON null fails above with unexpectedNull, while a key that is absent altogether
    // fails here with missingProperty.
    return IconFont(
        fileName = fileName ?: throw Util.missingProperty("fileName", "fileName", reader),
        icons = icons ?: throw Util.missingProperty("icons", "icons", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: IconFont?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fileName")
    stringAdapter.toJson(writer, value.fileName)
    writer.name("icons")
    iconsAdapter.toJson(writer, value.icons)
    writer.endObject()
  }

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("IconFont").append(')') }
}
