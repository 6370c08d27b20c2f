/*
 * Top-level mapping from font family names to their icon fonts.
 */
package com.lanritec.mobileclient.sdk.fonts

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class IconFontsMapping(
  val iconFonts: Map<String, IconFont>?
)
