/*
 * Reads and writes ClientStoreConfiguration as a JSON object holding only enabled. Unknown keys
 * are skipped, and a repeated enabled keeps its last value. When enabled was read, the plain
 * constructor is called. When it was missing, the default-arguments constructor, looked up once by
 * reflection, is called with the mask so the flag falls back to false.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ClientStoreConfigurationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ClientStoreConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("enabled")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "enabled")

  /**
   * Filled by the first fromJson call that lacks enabled; volatile so the stored reference is
   * visible across threads.
   */
  @Volatile
  private var constructorRef: Constructor<ClientStoreConfiguration>? = null

  public override fun fromJson(reader: JsonReader): ClientStoreConfiguration {
    // Bit 0 stands for enabled and stays set until the key is read: {} leaves -1, while
    // {"enabled":true} leaves 0xfffffffe.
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
      return ClientStoreConfiguration(enabled)
    } else {
      val localConstructor: Constructor<ClientStoreConfiguration>? = constructorRef
      val constructorToUse =
          if (localConstructor == null) {
            val newConstructor = ClientStoreConfiguration::class.java.getDeclaredConstructor(Boolean::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
            constructorRef = newConstructor
            newConstructor
          } else {
            localConstructor
          }
      // The trailing null fills the marker parameter; the mask tells the constructor which
      // arguments to replace with defaults.
      return constructorToUse.newInstance(enabled, mask0, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value: ClientStoreConfiguration?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("enabled")
    booleanAdapter.toJson(writer, value.enabled)
    writer.endObject()
  }

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("ClientStoreConfiguration").append(')')
  }
}
