/*
 * Moshi adapter that reads a JSON string into an Android Uri and writes the Uri back as text.
 */
package com.lanritec.mobileclient.lib.configuration.model

import android.net.Uri
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

internal class UriAdapter : JsonAdapter<Uri>() {
  @FromJson
  override fun fromJson(reader: JsonReader): Uri {
    // Uri.parse does not validate its input, so any string yields a Uri.
    return Uri.parse(reader.nextString());
  }

  @ToJson
  override fun toJson(writer: JsonWriter, uri: Uri?) {
    writer.value(uri?.toString())
  }
}
