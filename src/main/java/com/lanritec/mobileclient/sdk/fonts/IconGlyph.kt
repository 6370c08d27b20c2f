/*
 * One glyph: its character code plus optional rotation and per-axis scale.
 */
package com.lanritec.mobileclient.sdk.fonts

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class IconGlyph(
  val code: String,
  val rotation: Int =  0,
  val scaleX: Float = 1f,
  val scaleY: Float = 1f
)
