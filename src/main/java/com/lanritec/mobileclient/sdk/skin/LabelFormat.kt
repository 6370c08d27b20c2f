/*
 * Reads the style of the "label" section of a labels map, empty when absent.
 */
package com.lanritec.mobileclient.sdk.skin

class LabelFormat(labelsMap: Map<String, Any>) {
  data class Key(val name: String) {
    companion object {
      val standard = Key("standard")
    }
  }

  val style: Style = Style.fromMap((labelsMap["label"] as? Map<String, Any>) ?: emptyMap())
}
