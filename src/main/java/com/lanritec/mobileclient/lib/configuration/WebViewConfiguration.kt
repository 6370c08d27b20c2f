/*
 * JSON-mapped web view settings; a missing refreshEnabled key yields true.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class WebViewConfiguration(
  val refreshEnabled: Boolean = true
)
