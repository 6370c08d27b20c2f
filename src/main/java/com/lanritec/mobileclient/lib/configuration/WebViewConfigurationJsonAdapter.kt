/*
 * Moshi adapter for the single refreshEnabled field of WebViewConfiguration. Reading clears bit 0
 * of a mask when the key appears. Otherwise it calls the defaults constructor, found by reflection
 * and cached after the first lookup, so the field takes its declared default of true.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util


import java.lang.reflect.Constructor

public class WebViewConfigurationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<WebViewConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("refreshEnabled")

  private val refreshEnabledAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "refreshEnabled")

  @Volatile
  private var constructorRef: Constructor<WebViewConfiguration>? = null

  public override fun fromJson(reader: JsonReader): WebViewConfiguration {
    // false is only a placeholder for the primitive argument. While bit 0 is still set, the
    // defaults constructor replaces it with true.
    var refreshEnabled: Boolean? = false
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A null value throws instead of using the default.
          refreshEnabled = refreshEnabledAdapter.fromJson(reader) ?: throw Util.unexpectedNull("refreshEnabled",
              "refreshEnabled", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
      }
    }
    reader.endObject()
    // A present key turns -1 into 0xfffffffe. An absent key leaves mask0 at -1, so {} yields
    // refreshEnabled = true.
    return if (mask0 == 0xfffffffe.toInt()) {
      // All parameters present, use the primary constructor.
      WebViewConfiguration(
          refreshEnabled = refreshEnabled as Boolean
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<WebViewConfiguration> = constructorRef ?:
          WebViewConfiguration::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      localConstructor.newInstance(
          refreshEnabled,
          mask0,
          null
      )
    }
  }

  /**
   * refreshEnabled is always written, so output read back with this adapter takes the primary
   * constructor path.
   */
  public override fun toJson(writer: JsonWriter, value_: WebViewConfiguration?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("refreshEnabled")
    refreshEnabledAdapter.toJson(writer, value_.refreshEnabled)
    writer.endObject()
  }

  /**
   * 42 matches the length of the built string.
   */
  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("WebViewConfiguration").append(')') }
}
