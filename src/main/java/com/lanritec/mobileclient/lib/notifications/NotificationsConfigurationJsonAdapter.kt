package com.lanritec.mobileclient.lib.notifications

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * **GENERATED CODE DO NOT EDIT**
 */
@Suppress("unused")
class NotificationsConfigurationJsonAdapter(moshi: Moshi) :
    JsonAdapter<NotificationsConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("categories")

  private val categoriesAdapter: JsonAdapter<List<NotificationsCategory>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      NotificationsCategory::class.java), emptySet(), "categories")

  @Volatile
  private var constructorRef: Constructor<NotificationsConfiguration>? = null

  override fun fromJson(reader: JsonReader): NotificationsConfiguration {
    var categories: List<NotificationsCategory>? = null
    // Each cleared bit marks a parameter that was read from the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          categories = categoriesAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("categories", "categories", reader)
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
      return NotificationsConfiguration(
          categories = categories as List<NotificationsCategory>
      )
    } else {
      val localConstructor: Constructor<NotificationsConfiguration> = this.constructorRef ?:
          NotificationsConfiguration::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          categories,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: NotificationsConfiguration?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("categories")
    categoriesAdapter.toJson(writer, value_.categories)
    writer.endObject()
  }

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("NotificationsConfiguration").append(')') }
}
