/*
 * Holds one icon font: its file name and its named glyphs.
 */
package com.lanritec.mobileclient.sdk.fonts

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class IconFont(
    val fileName: String,
    val icons: Map<String, IconGlyph>
)
