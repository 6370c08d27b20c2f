package com.lanritec.mobileclient.sdk.skin

import android.content.res.ColorStateList
import android.graphics.Typeface
import com.lanritec.mobileclient.sdk.fonts.FontRegistry

/**
 * Convenience accessors to convert from our serialized string forms of the style attributes to the
 * actual objects required by Android UI.
 */
/** Derive the [ColorStateList] to use for a set of [MenuFormat.State.Active/Inactive] styles. */
fun Map<MenuFormat.State, Style>.colorStateList(): ColorStateList? {
  // Returns null unless both Active and Inactive have a parseable color.
  return this[MenuFormat.State.Active]?.let { it.colorInt }?.let { colorActive ->
    this[MenuFormat.State.Inactive]?.let { it.colorInt }?.let { colorInactive ->
      createColorStateList(colorActive, colorInactive)
    }
  }
}

/** Derive the background [ColorStateList] to use for a set of [MenuFormat.State.Active/Inactive] 
styles. */
fun Map<MenuFormat.State, Style>.backgroundColorStateList(): ColorStateList? {
  // Returns null if either state has no background color or a transparent one.
  return this[MenuFormat.State.Active]?.let { it.backgroundColorInt }?.let { backgroundColorActive
    -> this[MenuFormat.State.Inactive]?.let { it.backgroundColorInt }?.let {
        backgroundColorInactive ->
      createColorStateList(backgroundColorActive, backgroundColorInactive)
    }
  }
}

/**
 * Create a [ColorStateList] configured to use the [colorActive] for Active and [colorInactive] for
 * Inactive.
 */
private fun createColorStateList(colorActive: Int, colorInactive: Int): ColorStateList {
  // Unchecked is listed first; ColorStateList takes the first matching state set, so the order
  // decides which color wins.
  val listStates = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
  val listColors = intArrayOf(colorInactive, colorActive)
  return ColorStateList(listStates, listColors)
}

val Style.colorInt: Int?
  /** Derive the [Color] of the style. */
  get() {
    return color?.let { it.toARGB() }
  }

val Style.typeface: Typeface
  /** Derive the [Typeface] of the style */
  get() {
    // Font family, if present, will be a font key that the registry can use to resolve the font
    // the correct font reference before we create a Typeface for it.
    val baseTypeface = fontFamily?.let { FontRegistry.loadTypeface(it) }

    // Derive the style as a single value for the system.
    val styleInt = this.typefaceStyle

    // Create the final typeface
    return Typeface.create(baseTypeface, styleInt ?: Typeface.NORMAL)
  }

val Style.typefaceStyle: Int?
  /** Derive the single-valued [Typeface.style]. This will encompass italic and weight. */
  get() {
    // A recognized font style takes precedence over the font weight
    fontStyle?.lowercase()?.let {
      // An unrecognized font style falls through to the weight check below.
      when (it) {
        "normal" -> {
          return Typeface.NORMAL
        }
        "bold" -> return Typeface.BOLD
        "italic" -> return Typeface.ITALIC
        "bold italic" -> return Typeface.BOLD_ITALIC
      }
    }

    fontWeight?.let {
      // toInt throws on a non-numeric weight. For example, "700" or "900" gives BOLD and "400"
      // gives NORMAL.
      return if (it.toInt() >= 700) {
        Typeface.BOLD
      } else Typeface.NORMAL
    }

    // Null lets the caller choose its own default, such as Typeface.NORMAL in typeface.
    return null
  }

val Style.fontSizeSp: Float?
  /** Derive the String font size into a float. */
  get() {
    // "14px" gives 14.0; any other unit suffix makes toFloat throw.
    return fontSize?.removeSuffix("px")?.toFloat()
  }

val Style.backgroundColorInt: Int?
  /** Return the color as an int or null for a transparent color. */
  get() {
    // Exact match only; "#0000" or other zero-alpha forms are still converted.
    if (this.backgroundColor == "#00000000") return null
    return backgroundColor?.let { it.toARGB() }
  }

/**
 * Converts a "#"-prefixed hex string to an ARGB int color. Short forms of 3 or 4 digits are
 * expanded by doubling each digit. If there are 6 digits, alpha is set to 255. If there are 8, the
 * last 2 digits are the alpha. Any other form gives null.
 */
fun String.toARGB(): Int? {
  var digits = this
  if (!this.startsWith("#")) return null

  digits = digits.substring(1)
  if (digits.length == 3 || digits.length == 4) {
    // "#f0a" becomes "ff00aa" and "#f0a8" becomes "ff00aa88".
    digits = digits.asIterable().map { "$it$it" }.joinToString("")
  }
  return when (digits.length) {
    // Alpha is forced to 0xFF; "#ff0000" gives 0xFFFF0000. Non-hex digits make toLong throw.
    6 -> (digits.toLong(16) or 0x00000000ff000000L).toInt()
    8 -> {
      val i = digits.toLong(16).toInt()
      // RRGGBBAA is rotated to AARRGGBB, so "ff000080" gives 0x80FF0000.
      return (i ushr 8) or ((i and 0xFF) shl 24)
    }
    else -> null
  }
}
