/*
 * Holds the selected navigation item and decides whether a selection request is applied at once or
 * handed to the page as a "navigationitemselect" event on the layout plugin.
 */
package com.lanritec.mobileclient.web.layout.provider

import androidx.lifecycle.ViewModelProvider
import com.lanritec.mobileclient.sdk.js.CustomEvent
import com.lanritec.mobileclient.web.layout.LayoutStateViewModel
import com.lanritec.mobileclient.web.layout.PortalComponent
import kotlin.properties.Delegates

internal class NavigationModel(private val portalComponent: PortalComponent) {

    data class Selection(val itemId: String, val force: Boolean)

    var selectionListener: ((Selection, Selection) -> Unit)? = null

    /**
     * Starts at item "0"; the listener gets old and new values on every assignment, even when they
     * are equal.
     */
    var selected by Delegates.observable(Selection("0", true)) { _, oldValue, newValue ->
        selectionListener?.invoke(oldValue, newValue)
    }

    private fun canSelect(): Boolean {
        return portalComponent.webView.plugins["layout"]?.let {
            !it.hasListeners("navigationitemselect")
        } ?: true
    }

    fun select(itemId: String?, force: Boolean) {
        itemId ?: return

        // With no layout plugin, or one without listeners, the selection is applied directly and
        // its stored force flag is always true.
        if (force || canSelect()) {
            selected = Selection(itemId, true)
        } else {
            // Here selected is left unchanged, and the matching item's map, or null if none
            // matches, becomes the event detail.
            val plugin = portalComponent.webView.plugins["layout"]
            val activity = portalComponent.context ?: return
            val liveData = ViewModelProvider(activity).get(LayoutStateViewModel::class.java).state
            val layoutState = liveData.value
            val items = layoutState?.navigation

            val itemToDispatch = items?.items?.firstOrNull { it.itemId == itemId }
            plugin?.dispatchEvent(CustomEvent("navigationitemselect", detail = itemToDispatch?.toMap()))
        }
    }
}
