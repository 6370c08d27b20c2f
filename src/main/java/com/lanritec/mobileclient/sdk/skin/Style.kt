/*
 * Holds six optional style attributes as raw strings, read by fromMap from hyphenated keys.
 */
package com.lanritec.mobileclient.sdk.skin

data class Style(
  val color: String? = null,
  val fontFamily: String? = null,
  val fontSize: String? = null,
  val fontStyle: String? = null,
  val fontWeight: String? = null,
  val backgroundColor: String? = null,
) {
  companion object {
    /**
     * A key that is missing or whose value isn't a String leaves its field null; an empty map
     * gives all nulls.
     */
    fun fromMap(styleMap: Map<String, Any>): Style {
      return Style(
        color = styleMap["color"] as? String,
        fontFamily = styleMap["font-family"] as? String,
        fontSize = styleMap["font-size"] as? String,
        fontStyle = styleMap["font-style"] as? String,
        fontWeight = styleMap["font-weight"] as? String,
        backgroundColor = styleMap["background-color"] as? String,
      )
    }
  }
}
