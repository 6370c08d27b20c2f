/*
 * Turns untyped maps into toolbar button and menu models for floating action buttons, passing
 * `false` as the first argument of both. The "userInfo" values pass through unconverted.
 */
package com.lanritec.mobileclient.sdk.components

internal object FabParser {

    fun parseFab(fabMap: Map<String, Any>): ViewComponent.ToolbarConfig.ToolbarButton =
        ViewComponent.ToolbarConfig.ToolbarButton(
            false,
            fabMap.getString("icon"),
            fabMap.getString("format"),
            fabMap["userInfo"],
        )

    fun parseSpeedDial(fabMap: Map<String, Any>): ViewComponent.ToolbarConfig.ToolbarMenu =
        ViewComponent.ToolbarConfig.ToolbarMenu(
            false,
            fabMap.getString("icon"),
            fabMap.getString("format"),
            fabMap.getString("expandedIcon"),
            fabMap.getString("expandedFormat"),
            fabMap.getList<Map<String, Any>>("items")?.map { parseSpeedDialItem(it) },
        )

    private fun parseSpeedDialItem(map: Map<String, Any>): ViewComponent.ToolbarConfig.ToolbarMenu.ToolbarMenuItem =
        ViewComponent.ToolbarConfig.ToolbarMenu.ToolbarMenuItem(
            map.getString("icon"),
            map.getString("format"),
            map.getString("title"),
            map["userInfo"],
        )
}
