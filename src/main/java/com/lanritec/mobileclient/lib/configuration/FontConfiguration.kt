/*
 * Pairs a font family name with its file name; both are required.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FontConfiguration(
  val familyName: String,
  val filename: String
)
