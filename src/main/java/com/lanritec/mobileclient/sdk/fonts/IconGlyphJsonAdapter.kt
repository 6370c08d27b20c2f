/*
 * Reads and writes an IconGlyph, where code is required and rotation, scaleX and scaleY may be
 * left out to take their declared defaults. While reading, a bit mask records which of the
 * defaulted fields appeared. If all three appeared, the constructor is called directly; otherwise
 * a cached reflective call to Kotlin's synthetic defaults constructor fills in the absent ones.
 * Writing always emits all four fields.
 */
package com.lanritec.mobileclient.sdk.fonts

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class IconGlyphJsonAdapter(
  moshi: Moshi
) : JsonAdapter<IconGlyph>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "rotation", "scaleX",
      "scaleY")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "rotation")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
      emptySet(), "scaleX")

  @Volatile
  private var constructorRef: Constructor<IconGlyph>? = null

  override fun fromJson(reader: JsonReader): IconGlyph {
    var code: String? = null
    var rotation: Int = 0
    // These are placeholders only: when a scale is absent its bit stays set, and the constructor
    // uses the default 1f instead of this 0f.
    var scaleX: Float = 0f
    var scaleY: Float = 0f
    // Every bit starts set; bit 1 is cleared for rotation, bit 2 for scaleX and bit 3 for scaleY,
    // while bit 0, for code, is never cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        }
        1 -> {
          rotation = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rotation",
              "rotation", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          scaleX = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scaleX", "scaleX",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          scaleY = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scaleY", "scaleY",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with all three defaulted keys present, 0xffffffff with bits 1 to 3 cleared gives
    // 0xfffffff1; with only rotation present the mask is 0xfffffffd and the reflective branch
    // runs.
    return if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      IconGlyph(
          code = code ?: throw Util.missingProperty("code", "code", reader),
          rotation = rotation,
          scaleX = scaleX,
          scaleY = scaleY)
    } else {
      // Reflectively invoke the synthetic defaults constructor (lazily looked up)
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          IconGlyph::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType, Float::class.javaPrimitiveType, Float::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
      // The trailing arguments are the mask, whose set bits tell the constructor which parameters
      // to replace with defaults, and a null marker that fills the marker parameter of this
      // constructor's signature.
      localConstructor.newInstance(
          code ?: throw Util.missingProperty("code", "code", reader),
          rotation,
          scaleX,
          scaleY,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: IconGlyph?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("rotation")
    intAdapter.toJson(writer, value.rotation)
    writer.name("scaleX")
    floatAdapter.toJson(writer, value.scaleX)
    writer.name("scaleY")
    floatAdapter.toJson(writer, value.scaleY)
    writer.endObject()
  }

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("IconGlyph").append(')') }
}
