package com.lanritec.mobileclient.lib.configuration

import c.d.a.i_2

/**
 * When the refreshEnabled key is absent, the generated adapter builds this with refreshEnabled set
 * to true.
 */
@i_2(generateAdapter = true)
public data class WebViewConfiguration(
  val refreshEnabled: Boolean = true
)
