package com.lanritec.mobileclient.lib.configuration

import c.d.a.h_2
import c.d.a.m
import c.d.a.r
import c.d.a.u

import f.x.i0

import java.lang.reflect.Constructor

/**
 * Reads and writes TabBarConfiguration as a JSON object with the keys hideBarsOnScroll, itemStyle
 * and navigationRule.
 */
public class TabBarConfigurationJsonAdapter(
  moshi: u
) : h_2<TabBarConfiguration>() {
  /**
   * The position of each name here is the index matched in the when branches of a, so order must
   * stay in step.
   */
  private val options: m.b_2 = m.b_2.a("hideBarsOnScroll", "itemStyle", "navigationRule")

  private val hideBarsOnScrollAdapter: h_2<Boolean> =
      moshi.f(Boolean::class.javaPrimitiveType, i0.b(), "hideBarsOnScroll")

  private val stringAdapter: h_2<String> = moshi.f(String::class.java, i0.b(), "itemStyle")

  @Volatile
  private var constructorRef: Constructor<TabBarConfiguration>? = null

  public override fun a(reader: m): TabBarConfiguration {
    var hideBarsOnScroll: Boolean? = false
    var itemStyle: String? = null
    var navigationRule: String? = null
    // Each bit stays set until its key is read: bit 0 is hideBarsOnScroll, bit 1 is itemStyle and
    // bit 2 is navigationRule.
    var mask0 = -1
    reader.e()
    while (reader.m()) {
      when (reader.t0(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.y0()
          reader.z0()
        }
        0 -> {
          // A key that is present but holds null throws instead of falling back to the default.
          hideBarsOnScroll = hideBarsOnScrollAdapter.a(reader) ?: throw c.d.a.y.b_2.u("hideBarsOnScroll", "hideBarsOnScroll", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          itemStyle = stringAdapter.a(reader) ?: throw c.d.a.y.b_2.u("itemStyle", "itemStyle", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          navigationRule = stringAdapter.a(reader) ?: throw c.d.a.y.b_2.u("navigationRule", "navigationRule",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.j()
    // 0xfffffff8 means bits 0 to 2 are all cleared, so every key was read.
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
          c.d.a.y.b_2.c_4).also { constructorRef = it }
      // Bits still set in mask0 tell the defaults constructor which parameters to replace with
      // their declared defaults. For example, 0xfffffffe means only hideBarsOnScroll was read.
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
   * All three keys are always written, so a value read with defaults writes back in full.
   */
  public override fun h(writer: r, value_: TabBarConfiguration?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.e()
    writer.F("hideBarsOnScroll")
    hideBarsOnScrollAdapter.h(writer, value_.hideBarsOnScroll)
    writer.F("itemStyle")
    stringAdapter.h(writer, value_.itemStyle)
    writer.F("navigationRule")
    stringAdapter.h(writer, value_.navigationRule)
    writer.m()
  }

  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("TabBarConfiguration").append(')') }
}
