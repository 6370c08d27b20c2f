package com.lanritec.mobileclient.lib.list

internal class ListAction(val icon: String?, val format: String?, val label: String?, val userInfo: Map<String, Any> ) {

  /**
   * The unchecked cast on userInfo throws if that entry is missing or is not a map; the other
   * three fields become null instead.
   */
  constructor(map: Map<String, Any?>) : this(map["icon"] as? String, map["format"] as? String, map["label"] as? String, map["userInfo"] as Map<String, Any>)

  // Action types with the event names they are reported under
  enum class Type(val eventName: String) {
    // The enum name and the event name differ only for CLICK, which is reported as "userselect".
    CLICK("userselect"),
    SWIPELEFT("swipeleft"),
    SWIPERIGHT("swiperight"),
    TOUCHDOWN("touchdown")
  }
}
