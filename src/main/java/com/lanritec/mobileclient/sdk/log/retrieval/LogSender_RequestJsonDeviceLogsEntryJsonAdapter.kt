/*
 * Reads and writes RequestJsonDeviceLogsEntry for Moshi as a JSON object with name and data
 * fields. fromJson collects the fields and tracks in mask0 which defaultable parameters were seen.
 * It calls the plain constructor when all of them were present, and otherwise Kotlin's
 * default-argument constructor, found once by reflection and cached in constructorRef. toJson
 * always writes both fields.
 */
package com.lanritec.mobileclient.sdk.log.retrieval

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LogSender_RequestJsonDeviceLogsEntryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LogSender.RequestJsonDeviceLogsEntry>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "data")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val dataAdapter: JsonAdapter<LogSender.RequestJsonEntryData> =
      moshi.adapter(LogSender.RequestJsonEntryData::class.java, emptySet(), "data")

  @Volatile
  private var constructorRef: Constructor<LogSender.RequestJsonDeviceLogsEntry>? = null

  override fun fromJson(reader: JsonReader): LogSender.RequestJsonDeviceLogsEntry {
    var name: String? = null
    var data_: LogSender.RequestJsonEntryData? = null
    // mask0 starts with every bit set. Bit 0 stands for name and is cleared once name is read; a
    // bit still set makes the default-argument constructor use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    // Unknown names are skipped, and a repeated name overwrites the earlier value.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          data_ = dataAdapter.fromJson(reader)
          if (data_ == null) {
            throw Util.unexpectedNull("data_", "data", reader)
          }
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"data":{...}} leaves mask0 at -1, so the reflective path fills name with
    // "DeviceLogs". data is required on both paths, and its absence throws missingProperty.
    if (mask0 == 0xfffffffe.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return LogSender.RequestJsonDeviceLogsEntry(
          name as String,
          data_ ?: throw Util.missingProperty("data_", "data", reader)
      )
    }
    @Suppress("UNCHECKED_CAST")
    val localConstructor = this.constructorRef ?: LogSender.RequestJsonDeviceLogsEntry::class.java
        .getDeclaredConstructor(String::class.java, LogSender.RequestJsonEntryData::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    return localConstructor.newInstance(
        name,
        data_ ?: throw Util.missingProperty("data_", "data", reader),
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: LogSender.RequestJsonDeviceLogsEntry?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("data")
    dataAdapter.toJson(writer, value_.data)
    writer.endObject()
  }

  override fun toString(): String = buildString(58) {
      append("GeneratedJsonAdapter(").append("LogSender.RequestJsonDeviceLogsEntry").append(')')
  }
}
