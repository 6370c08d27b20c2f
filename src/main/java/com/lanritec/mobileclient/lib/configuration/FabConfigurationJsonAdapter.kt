/*
 * Reads and writes FabConfiguration as a JSON object with a single centered key. It picks the
 * direct constructor or Kotlin's default-arguments constructor depending on whether centered was
 * present.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
class FabConfigurationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FabConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("centered")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "centered")

  /**
   * Cached after the first reflective lookup, so later calls without centered skip
   * getDeclaredConstructor.
   */
  @Volatile
  private var constructorRef: Constructor<FabConfiguration>? = null

  override fun fromJson(reader: JsonReader): FabConfiguration {
    // Passed as is when centered is absent, but bit 0 of the mask then stays set and the
    // constructor applies its default of true.
    var centered: Boolean? = false
    reader.beginObject()
    // Each cleared bit marks a parameter with a default value that was read from the JSON.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          centered = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("centered",
              "centered", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {} leaves mask0 at -1, takes the reflective path and yields centered = true,
    // while {"centered":false} clears bit 0 to 0xfffffffe and calls the constructor with false.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FabConfiguration(
          centered = centered as Boolean
      )
    } else {
      // Some defaults are missing, use the synthetic constructor with the mask
      val localConstructor: Constructor<FabConfiguration> = this.constructorRef
          ?: FabConfiguration::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
          }
      return localConstructor.newInstance(
          centered,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * A null value throws; otherwise centered is always written, even when it equals the default.
   */
  override fun toJson(writer: JsonWriter, value_: FabConfiguration?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("centered")
    booleanAdapter.toJson(writer, value_.centered)
    writer.endObject()
  }

  override fun toString(): String {
    // 38 is 21 for the prefix, 16 for FabConfiguration and 1 for the parenthesis.
    return buildString(38) {
      append("GeneratedJsonAdapter(").append("FabConfiguration").append(')')
    }
  }
}
