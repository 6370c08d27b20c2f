/*
 * Builds a list's configuration from a loosely typed map, such as a parsed JSON object, and falls
 * back to empty or null parts when keys are missing or hold the wrong type. The secondary
 * constructor hands each part to its own parser: source and content get an empty map when absent,
 * and fab and header are null unless their entries are maps. Actions are grouped by type, and each
 * group keeps its input order, because rows look actions up by button index.
 */
package com.lanritec.mobileclient.lib.list

import com.lanritec.mobileclient.sdk.components.HeaderComponent
import com.lanritec.mobileclient.sdk.components.ViewComponent.ToolbarConfig.ToolbarButton
import com.lanritec.mobileclient.sdk.log.Logger
import java.util.Locale

/**
 * Configuration object of a list, built from its key, source, content, fab, header and actions.
 */
internal class ListConfiguration(
    val key: String?,
    val source: ListItemKey,
    val content: ListContent,
    val fab: ToolbarButton?,
    val header: HeaderComponent?,
    val actions: Map<ListAction.Type, List<ListAction>>
) {

    constructor(map: Map<String, Any>?) : this(
            key = map?.get("key") as? String,
            source = ListItemKey(map?.get("source") as? Map<String, String> ?: emptyMap()),
            content = ListContent(map?.get("content") as? Map<String, Any> ?: emptyMap()),
            fab = parseFab(map),
            header = parseHeader(map),
            actions = parseActions(map)
    )

    companion object {

        private fun parseActions(map: Map<String, Any>?): Map<ListAction.Type, List<ListAction>> {

            // The actions entry must be a map from type name to a list; anything else yields no
            // actions at all.
            val actionsMap = map?.get("actions") as? Map<String, List<Any>> ?: return emptyMap()
            return mutableMapOf<ListAction.Type, MutableList<ListAction>>().also { result ->
                actionsMap.forEach {
                    try {
                        // Upper-casing with Locale.ROOT makes "click" or "Click" resolve to CLICK
                        // whatever the device locale, and valueOf throws IllegalArgumentException
                        // for names with no matching type.
                        val type = ListAction.Type.valueOf(it.key.uppercase(Locale.ROOT))
                        // A non-map element still becomes an action built from an empty map, and
                        // the list for a type is created only on its first action, so an empty
                        // list adds no entry.
                        it.value.forEach { action ->
                            result.getOrPut(type, ::mutableListOf)
                                    .add(ListAction(action as? Map<String, Any> ?: emptyMap()))
                        }
                    } catch (e: IllegalArgumentException) {
                        // An unknown type is logged and skipped while the remaining types are
                        // still parsed.
                        Logger.warning("ListConfiguration", "Unsupported action type: ${it.key}")
                    }
                }
            }
        }

        // Icon, format and userInfo may each be null, and the first button argument is always
        // false here.
        private fun parseFab(map: Map<String, Any>?): ToolbarButton? {

            val fab = map?.get("fab") as? Map<String, Any> ?: return null

            val icon = fab["icon"] as? String
            val format = fab["format"] as? String
            val userInfo = fab["userInfo"]

            return ToolbarButton(
                    false, icon, format, userInfo
            )
        }

        private fun parseHeader(map: Map<String, Any>?): HeaderComponent? {

            val header = map?.get("header") as? Map<String, Any> ?: return null
            return HeaderComponent(header)
        }
    }
}
