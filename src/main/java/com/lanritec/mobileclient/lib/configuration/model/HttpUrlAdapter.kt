/*
 * Moshi adapter that reads a JSON string into an OkHttp HttpUrl and writes it back as its string
 * form.
 */
package com.lanritec.mobileclient.lib.configuration.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

internal class HttpUrlAdapter : JsonAdapter<HttpUrl>() {

  @FromJson
  override fun fromJson(reader: JsonReader): HttpUrl {
    // toHttpUrl throws IllegalArgumentException when the string is not a well-formed http or https
    // URL.
    return reader.nextString().toHttpUrl();
  }

  @ToJson
  override fun toJson(writer: JsonWriter, value: HttpUrl?) {
    writer.value(value?.toString())
  }
}
