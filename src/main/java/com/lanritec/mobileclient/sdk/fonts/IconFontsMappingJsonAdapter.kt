/*
 * Reads and writes an IconFontsMapping by passing its single iconFonts map to a Moshi map adapter,
 * whose values go through IconFont's adapter. Unlike IconFont, this field is optional: a missing
 * key yields a mapping with null iconFonts rather than an error.
 */
package com.lanritec.mobileclient.sdk.fonts

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class IconFontsMappingJsonAdapter(
  moshi: Moshi
) : JsonAdapter<IconFontsMapping>() {
  private val options: JsonReader.Options = JsonReader.Options.of("iconFonts")

  private val iconFontsAdapter: JsonAdapter<Map<String, IconFont>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      IconFont::class.java), emptySet(), "iconFonts")

  override fun fromJson(reader: JsonReader): IconFontsMapping {
    var iconFonts: Map<String, IconFont>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // There is no null check here because iconFonts is nullable; a repeated key keeps the last
        // value.
        0 -> iconFonts = iconFontsAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return IconFontsMapping(
        iconFonts = iconFonts
    )
  }

  override fun toJson(writer: JsonWriter, value: IconFontsMapping?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("iconFonts")
    // The iconFonts name is always written, even when the map is null.
    iconFontsAdapter.toJson(writer, value.iconFonts)
    writer.endObject()
  }

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("IconFontsMapping").append(')') }
}
