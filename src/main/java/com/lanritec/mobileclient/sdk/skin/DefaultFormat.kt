/*
 * Reads one style from the "default" section of a formats map, alongside a Key type that wraps a
 * format name.
 */
package com.lanritec.mobileclient.sdk.skin

class DefaultFormat(formatsMap: Map<String, Any>) {
  data class Key(val name: String) {
    companion object {
      val standard = Key("standard")
      val offlineIndicator = Key("mobile offline indicator")
      val syncingIndicator = Key("mobile syncing indicator")
      val syncedIndicator = Key("mobile synced indicator")
      val syncFailedIndicator = Key("mobile syncfailed indicator")
    }
  }

  /**
   * An absent or non-map section yields an all-null Style.
   */
  val style: Style = Style.fromMap((formatsMap["default"] as? Map<String, Any>) ?: emptyMap())
}
