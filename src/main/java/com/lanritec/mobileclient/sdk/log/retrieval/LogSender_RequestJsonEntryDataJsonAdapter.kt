/*
 * Reads and writes RequestJsonEntryData as a flat JSON object of its seven px fields. Non-null
 * fields go through stringAdapter and reject JSON null, while pxDeviceModel and pxOSVersion go
 * through nullableStringAdapter and accept it. fromJson records in mask0 which of the four
 * defaultable parameters were present and uses that mask to pick the direct constructor or the
 * cached default-argument constructor. toJson writes all seven fields in declaration order.
 */
package com.lanritec.mobileclient.sdk.log.retrieval

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LogSender_RequestJsonEntryDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LogSender.RequestJsonEntryData>() {
  /**
   * The position of each name in this list is the index selectName returns in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("pxOperatorID", "pxLog",
      "pxMobileApplicationName", "pxDeviceModel", "pxHybridClientVersion", "pxOSName",
      "pxOSVersion")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "pxOperatorID")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "pxDeviceModel")

  @Volatile
  private var constructorRef: Constructor<LogSender.RequestJsonEntryData>? = null

  override fun fromJson(reader: JsonReader): LogSender.RequestJsonEntryData {
    var pxOperatorID: String? = null
    var pxLog: String? = null
    var pxMobileApplicationName: String? = null
    var pxDeviceModel: String? = null
    var pxHybridClientVersion: String? = null
    var pxOSName: String? = null
    var pxOSVersion: String? = null
    // Bits 3 to 6 match the constructor positions of pxDeviceModel, pxHybridClientVersion,
    // pxOSName and pxOSVersion. Each bit is cleared when its field is read, and a bit still set
    // tells the default-argument constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          pxOperatorID = stringAdapter.fromJson(reader)
          if (pxOperatorID == null) {
            throw Util.unexpectedNull("pxOperatorID", "pxOperatorID", reader)
          }
        }
        1 -> {
          pxLog = stringAdapter.fromJson(reader)
          if (pxLog == null) {
            throw Util.unexpectedNull("pxLog", "pxLog", reader)
          }
        }
        2 -> {
          pxMobileApplicationName = stringAdapter.fromJson(reader)
          if (pxMobileApplicationName == null) {
            throw Util.unexpectedNull("pxMobileApplicationName", "pxMobileApplicationName", reader)
          }
        }
        3 -> {
          pxDeviceModel = nullableStringAdapter.fromJson(reader)
          // An explicit JSON null still clears the bit, so the object keeps null rather than
          // taking Build.MODEL.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          pxHybridClientVersion = stringAdapter.fromJson(reader)
          if (pxHybridClientVersion == null) {
            throw Util.unexpectedNull("pxHybridClientVersion", "pxHybridClientVersion", reader)
          }
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          pxOSName = stringAdapter.fromJson(reader)
          if (pxOSName == null) {
            throw Util.unexpectedNull("pxOSName", "pxOSName", reader)
          }
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          pxOSVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff87 is -1 with bits 3 to 6 cleared, meaning all four defaultable fields were read. If
    // only pxOSName is missing, bit 5 stays set and mask0 is 0xffffffa7. The reflective path then
    // fills in "Android".
    if (mask0 == 0xffffff87.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return LogSender.RequestJsonEntryData(
          pxOperatorID ?: throw Util.missingProperty("pxOperatorID", "pxOperatorID", reader),
          pxLog ?: throw Util.missingProperty("pxLog", "pxLog", reader),
          pxMobileApplicationName ?: throw Util.missingProperty("pxMobileApplicationName",
              "pxMobileApplicationName", reader),
          pxDeviceModel,
          pxHybridClientVersion as String,
          pxOSName as String,
          pxOSVersion
      )
    }
    // The lookup asks for seven String parameters followed by the int mask and the marker,
    // matching the default-argument constructor's signature. Caching the result means reflection
    // normally runs once per adapter.
    @Suppress("UNCHECKED_CAST")
    val localConstructor = this.constructorRef ?: LogSender.RequestJsonEntryData::class.java
        .getDeclaredConstructor(String::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    // Required fields still throw missingProperty here. Missing defaultable fields pass null,
    // which the constructor replaces with the default because their mask bit is set.
    return localConstructor.newInstance(
        pxOperatorID ?: throw Util.missingProperty("pxOperatorID", "pxOperatorID", reader),
        pxLog ?: throw Util.missingProperty("pxLog", "pxLog", reader),
        pxMobileApplicationName ?: throw Util.missingProperty("pxMobileApplicationName",
            "pxMobileApplicationName", reader),
        pxDeviceModel,
        pxHybridClientVersion,
        pxOSName,
        pxOSVersion,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: LogSender.RequestJsonEntryData?) {
    // A null value throws; callers must wrap the adapter with nullSafe to write nulls.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pxOperatorID")
    stringAdapter.toJson(writer, value_.pxOperatorID)
    writer.name("pxLog")
    stringAdapter.toJson(writer, value_.pxLog)
    writer.name("pxMobileApplicationName")
    stringAdapter.toJson(writer, value_.pxMobileApplicationName)
    writer.name("pxDeviceModel")
    nullableStringAdapter.toJson(writer, value_.pxDeviceModel)
    writer.name("pxHybridClientVersion")
    stringAdapter.toJson(writer, value_.pxHybridClientVersion)
    writer.name("pxOSName")
    stringAdapter.toJson(writer, value_.pxOSName)
    writer.name("pxOSVersion")
    nullableStringAdapter.toJson(writer, value_.pxOSVersion)
    writer.endObject()
  }

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("LogSender.RequestJsonEntryData").append(')')
  }
}
