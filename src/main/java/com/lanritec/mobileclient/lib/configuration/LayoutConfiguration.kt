/*
 * Groups the actionSheets, fab, header, type and tabBar settings. Each has a default, so an empty
 * JSON object yields a Legacy layout.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LayoutConfiguration(
    val actionSheets : ActionSheetsConfiguration = ActionSheetsConfiguration(),
    val fab : FabConfiguration = FabConfiguration(),
    val header : HeaderConfiguration = HeaderConfiguration(),
    val type : LayoutType = LayoutType.Legacy,
    val tabBar : TabBarConfiguration = TabBarConfiguration()
)
