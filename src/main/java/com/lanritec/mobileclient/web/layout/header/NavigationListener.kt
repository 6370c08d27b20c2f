/*
 * Turns bar taps into stack selections and keeps the checked tab in step with the navigation
 * manager, using the id map supplied by the presenter. Before setItemIds is called, taps select
 * nothing and checks do nothing. A tap first passes through handleItemSelection, which closes an
 * open More sheet and consumes taps on More.
 */
package com.lanritec.mobileclient.web.layout.header

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.layout.PortalLayout
import com.lanritec.mobileclient.web.layout.flag.MoreNavViewComponent
import com.lanritec.mobileclient.web.layout.provider.NavigationManager
import com.lanritec.mobileclient.web.layout.provider.NavigationModel

internal class NavigationListener(
    private val navigationManager: NavigationManager,
    private val navigationView: BottomNavigationView,
    private val portalLayout: PortalLayout
) {

    private var itemIds: Map<Int, String>? = null

    fun setItemIds(idMap: Map<Int, String>) {
        itemIds = idMap
    }

    /**
     * Always returns false, so the bar never checks the tapped item itself; checking happens only
     * through checkItem and handleItemSelection.
     */
    fun onItemSelected(item: MenuItem): Boolean {
        itemIds?.let { stackMap ->
            if (handleItemSelection(item.itemId)) return false
            navigationManager.selectStack(stackMap[item.itemId], false)
        }
        return false
    }

    /**
     * The old stack is switched out before the tab of the new one is checked.
     */
    fun onPageChanged(oldValue: NavigationModel.Selection, newValue: NavigationModel.Selection) {
        val newItemId = newValue.itemId
        navigationManager.switchStack(oldValue.itemId, newItemId)
        checkItem(newItemId)
    }

    fun syncSelection() {
        checkItem(navigationManager.getState()?.stackId)
    }

    private fun checkItem(itemId: String?) {
        findKeyByValue(itemIds, itemId)?.let { menuItemId ->
            // items kept under More have no entry in the bar, so More is checked instead
            val findItem = navigationView.menu.findItem(menuItemId) ?: navigationView.menu.findItem(
                IdRes.More
            )
            findItem.isChecked = true
        }
    }

    /**
     * While the More sheet is on top, any tap closes it; tapping More or the already selected tab
     * then just re-checks that tab and stops. Otherwise tapping More opens the sheet at
     * initialIndex maxItemCount - 1, the position of the first overflow item (4 when maxItemCount
     * is 5).
     */
    private fun handleItemSelection(id: Int): Boolean {
        val navigationBottomSheet = navigationManager.topComponent
        if (navigationBottomSheet is MoreNavViewComponent) {
            navigationBottomSheet.onDestroy()
            findKeyByValue(itemIds, navigationManager.selectedId)?.also {
                if (id == IdRes.More || id == it) {
                    navigationView.menu.findItem(it)?.apply { isChecked = true }
                    return true
                }
            }
        }
        if (id == IdRes.More) {
            portalLayout.buildComponent(MoreNavViewComponent.MoreNavConfig(mapOf("initialIndex" to navigationView.maxItemCount - 1)))
            navigationView.menu.findItem(IdRes.More).isChecked = true
            return true
        }
        return false
    }
}
