/*
 * Moshi adapter that reads and writes TabBarConfiguration as a JSON object with three fields.
 * Reading records which fields appeared in a bit mask, then picks either the plain constructor or
 * the Kotlin defaults constructor. The defaults constructor is found by reflection on first use
 * and cached.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util


import java.lang.reflect.Constructor

public class TabBarConfigurationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TabBarConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("hideBarsOnScroll", "itemStyle", "navigationRule")

  private val hideBarsOnScrollAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "hideBarsOnScroll")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "itemStyle")

  @Volatile
  private var constructorRef: Constructor<TabBarConfiguration>? = null

  public override fun fromJson(reader: JsonReader): TabBarConfiguration {
    var hideBarsOnScroll: Boolean? = false
    var itemStyle: String? = null
    var navigationRule: String? = null
    // Each set bit marks a parameter not yet read: bit 0 is hideBarsOnScroll, bit 1 is itemStyle
    // and bit 2 is navigationRule. Starting at -1 sets them all.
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
          // An explicit JSON null throws here rather than falling back to the default. Clearing
          // bit 0 records the field as present.
          hideBarsOnScroll = hideBarsOnScrollAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hideBarsOnScroll", "hideBarsOnScroll", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          itemStyle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("itemStyle", "itemStyle", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          navigationRule = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("navigationRule", "navigationRule",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // When all three fields are present, the low three bits are cleared, giving 0xfffffff8. If
    // only itemStyle arrived, mask0 is 0xfffffffd, so bits 0 and 2 stay set. The defaults
    // constructor then uses the declared defaults for hideBarsOnScroll and navigationRule and
    // ignores the false and null passed in.
    return if (mask0 == 0xfffffff8.toInt()) {
      // All parameters present, use the primary constructor.
      TabBarConfiguration(
          hideBarsOnScroll = hideBarsOnScroll as Boolean,
          itemStyle = itemStyle as String,
          navigationRule = navigationRule as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<TabBarConfiguration> = constructorRef ?:
          TabBarConfiguration::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      localConstructor.newInstance(
          hideBarsOnScroll,
          itemStyle,
          navigationRule,
          mask0,
          null
      )
    }
  }

  /**
   * Every field is written, even when it equals its default.
   */
  public override fun toJson(writer: JsonWriter, value_: TabBarConfiguration?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("hideBarsOnScroll")
    hideBarsOnScrollAdapter.toJson(writer, value_.hideBarsOnScroll)
    writer.name("itemStyle")
    stringAdapter.toJson(writer, value_.itemStyle)
    writer.name("navigationRule")
    stringAdapter.toJson(writer, value_.navigationRule)
    writer.endObject()
  }

  /**
   * 41 is the exact length of the resulting string.
   */
  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("TabBarConfiguration").append(')') }
}
