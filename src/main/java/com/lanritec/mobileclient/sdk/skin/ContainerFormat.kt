/*
 * Reads header, content and box styles from their nested maps in the containers map.
 */
package com.lanritec.mobileclient.sdk.skin

class ContainerFormat(containersMap: Map<String, Any>) {
  data class Key(val name: String) {
    companion object {
      val mobileHeader = Key("mobile header")
    }
  }

  /**
   * A missing or non-map section gives a Style with all fields null.
   */
  val header: Style = Style.fromMap((containersMap["header"] as? Map<String, Any>) ?: emptyMap())
  val content: Style = Style.fromMap((containersMap["content"] as? Map<String, Any>) ?: emptyMap())
  private val box: Style = Style.fromMap((containersMap["box"] as? Map<String, Any>) ?: emptyMap())
}
