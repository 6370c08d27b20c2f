/*
 * Reads and writes ActionSheetsConfiguration as a JSON object with one key, enabled. fromJson
 * records in mask0 which fields it saw. It then builds the object directly when all fields were
 * present, or through the cached Kotlin default-arguments constructor when some were missing, so
 * the class default applies. toJson always writes enabled.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ActionSheetsConfigurationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ActionSheetsConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("enabled")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "enabled")

  /**
   * Filled on the first fallback construction and reused after that; volatile so other threads see
   * the stored constructor.
   */
  @Volatile
  private var constructorRef: Constructor<ActionSheetsConfiguration>? = null

  public override fun fromJson(reader: JsonReader): ActionSheetsConfiguration {
    // A set bit means that field was not read, and bit 0 is enabled. With the key present the mask
    // ends at 0xfffffffe and the plain constructor is used; without it the mask stays -1 and
    // enabled defaults to true.
    var mask0 = -1
    var enabled: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
              "enabled", reader)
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
    if (mask0 == 0xfffffffe.toInt()) {
      return ActionSheetsConfiguration(enabled)
    } else {
      val localConstructor: Constructor<ActionSheetsConfiguration>? = constructorRef
      val constructorToUse =
          if (localConstructor == null) {
            val newConstructor = ActionSheetsConfiguration::class.java.getDeclaredConstructor(Boolean::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
            constructorRef = newConstructor
            newConstructor
          } else {
            localConstructor
          }
      return constructorToUse.newInstance(enabled, mask0, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value: ActionSheetsConfiguration?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enabled")
    booleanAdapter.toJson(writer, value.enabled)
    writer.endObject()
  }

  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("ActionSheetsConfiguration").append(')')
  }
}
