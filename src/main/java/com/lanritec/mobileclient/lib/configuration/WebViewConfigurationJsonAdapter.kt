package com.lanritec.mobileclient.lib.configuration

import c.d.a.h_2
import c.d.a.m
import c.d.a.r
import c.d.a.u

import f.x.i0

import java.lang.reflect.Constructor

/**
 * Reads and writes WebViewConfiguration as a JSON object with the single key refreshEnabled.
 */
public class WebViewConfigurationJsonAdapter(
  moshi: u
) : h_2<WebViewConfiguration>() {
  private val options: m.b_2 = m.b_2.a("refreshEnabled")

  private val refreshEnabledAdapter: h_2<Boolean> = moshi.f(Boolean::class.javaPrimitiveType,
      i0.b(), "refreshEnabled")

  @Volatile
  private var constructorRef: Constructor<WebViewConfiguration>? = null

  public override fun a(reader: m): WebViewConfiguration {
    // The false placeholder is never used as a default; when the key is absent, the defaults
    // constructor supplies true.
    var refreshEnabled: Boolean? = false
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
          // A null refreshEnabled throws rather than taking the default.
          refreshEnabled = refreshEnabledAdapter.a(reader) ?: throw c.d.a.y.b_2.u("refreshEnabled",
              "refreshEnabled", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
      }
    }
    reader.j()
    // Clearing bit 0 gives 0xfffffffe, so this branch runs only when refreshEnabled was read.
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
          Int::class.javaPrimitiveType, c.d.a.y.b_2.c_4).also { constructorRef = it }
      // mask0 is still -1 here, so bit 0 is set and refreshEnabled takes its declared default of
      // true.
      localConstructor.newInstance(
          refreshEnabled,
          mask0,
          null
      )
    }
  }

  public override fun h(writer: r, value_: WebViewConfiguration?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.e()
    writer.F("refreshEnabled")
    refreshEnabledAdapter.h(writer, value_.refreshEnabled)
    writer.m()
  }

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("WebViewConfiguration").append(')') }
}
