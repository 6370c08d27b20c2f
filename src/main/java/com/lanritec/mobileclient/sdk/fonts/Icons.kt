package com.lanritec.mobileclient.sdk.fonts

import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.lanritec.mobileclient.sdk.MiscResIds
import splitties.init.appCtx

/** Resolves icon names to glyphs and the typefaces that draw them */
internal class Icons(private val fonts: FontRegistry) {

  /**
   * Stays null until setMapping is called, and while null every lookup uses the built-in font.
   */
  private var mapping: IconFontsMapping? = null

  /** default font face */
  private val typeface by lazy {
    // Loaded once on first use. It may be null if the font resource cannot be loaded.
    ResourcesCompat.getFont(appCtx, MiscResIds.iconFont)
  }

  class GlyphTypeface(
    val glyph: IconGlyph,
    val typeface: Typeface?
  )

  /** Determines where the icon fonts come from: the built-in font vs a provided mapping */
  enum class Mode {
    /** Built-in font */
    LEGACY,

    /** Icons declared in the mapping */
    DEFAULT
  }

  fun hasMapping(): Boolean = mapping != null

  /**
   * DEFAULT depends only on a mapping being set, even if that mapping has no iconFonts.
   */
  val mode: Mode get() = if (hasMapping()) Mode.DEFAULT else Mode.LEGACY

  fun setMapping(mapping: IconFontsMapping) {
    this.mapping = mapping
  }

  /**
   * Never returns null. If the icon is not declared, or its font's typeface cannot be loaded, a
   * fallback in the built-in font is returned.
   */
  fun findGlyph(icon: String?): GlyphTypeface {
    // When several fonts declare the same icon, the first key in the map's iteration order wins.
    val fontFamily = mapping?.let { mapping ->

      /* Search our icon in all the fonts */
      mapping.iconFonts
          ?.filter { (_, iconFont) -> icon in iconFont.icons }
          ?.keys
          ?.firstOrNull()
    }

    // load the typeface of the font family that declares the icon
    val fontTypeface = if (fontFamily != null) fonts.loadTypeface(fontFamily) else null

    // this is the glyph we looked for
    val glyph = mapping?.iconFonts?.get(fontFamily)?.icons?.get(icon)
        ?.takeIf { _ -> // don't return the icon if we can't find the font
          fontTypeface != null
        }

    // The glyph is kept only together with a loaded typeface, so a mapped code is never drawn in
    // the wrong font.
    return glyph?.let { GlyphTypeface(glyph, fontTypeface) } ?: createFallback(icon)
  }

  /** creates a fallback glyph in the default font face */
  private fun createFallback(icon: String?): GlyphTypeface {
    // A one-character name is used as the code itself. Longer names and null get a fixed
    // placeholder code.
    return GlyphTypeface(IconGlyph(if (icon != null && icon.length <= 1) icon else "\uE02E"), typeface)
  }

  companion object
}
