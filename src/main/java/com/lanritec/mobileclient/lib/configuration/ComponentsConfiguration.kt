/*
 * Groups the settings for shared components; the web view part falls back to its default when not
 * given.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ComponentsConfiguration(
    val webView: WebViewConfiguration = WebViewConfiguration()
)
