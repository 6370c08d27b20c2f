package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

/**
 * @property itemStyle style of the tab items
 */
@JsonClass(generateAdapter = true)
data class TabBarConfiguration (
    val hideBarsOnScroll : Boolean = false,
    val itemStyle : String = "default",
    val navigationRule : String = ""
)
