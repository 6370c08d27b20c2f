/*
 * Reads a private style from the "default" section of a links map, empty when absent.
 */
package com.lanritec.mobileclient.sdk.skin

class LinkFormat(linksMap: Map<String, Any>) {
  data class Key(val name: String) {
    companion object {
      val standard = Key("standard")
    }
  }

  private val style: Style = Style.fromMap((linksMap["default"] as? Map<String, Any>) ?: emptyMap())
}
