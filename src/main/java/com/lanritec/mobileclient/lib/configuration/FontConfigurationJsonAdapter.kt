/*
 * Reads and writes FontConfiguration as a JSON object with required familyName and filename keys.
 * One String adapter serves both, and no reflection is needed because neither field has a default.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused", "DEPRECATION")
class FontConfigurationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FontConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("familyName", "filename")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "familyName")

  override fun fromJson(reader: JsonReader): FontConfiguration {
    reader.beginObject()
    var familyName: String? = null
    var filename: String? = null
    while (reader.hasNext()) {
      // A later duplicate key overwrites the earlier value; a JSON null throws at once through
      // Util.unexpectedNull.
      when (reader.selectName(options)) {
        0 -> familyName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("familyName",
            "familyName", reader)
        1 -> filename = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("filename",
            "filename", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys are checked in parameter order, so {} fails on familyName before filename is
    // checked.
    return FontConfiguration(
        familyName = familyName ?: throw Util.missingProperty("familyName", "familyName", reader),
        filename = filename ?: throw Util.missingProperty("filename", "filename", reader)
    )
  }

  /**
   * A null value throws; both keys are written in the same order as the options list.
   */
  override fun toJson(writer: JsonWriter, value_: FontConfiguration?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("familyName")
    stringAdapter.toJson(writer, value_.familyName)
    writer.name("filename")
    stringAdapter.toJson(writer, value_.filename)
    writer.endObject()
  }

  override fun toString(): String {
    // 39 is 21 for the prefix, 17 for FontConfiguration and 1 for the parenthesis.
    return buildString(39) {
      append("GeneratedJsonAdapter(").append("FontConfiguration").append(')')
    }
  }
}
