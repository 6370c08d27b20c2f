/*
 * Builds the portal's layout controllers from views found in the portal's root view and exposes
 * stack navigation through a single NavigationManager. The header, floating button and footer
 * controllers and the offline indicator presenter are each created only when their view is found,
 * so every call on them is null-safe. Navigation changes call updateLayout, which refreshes the
 * button and footer and then the header. When the header refresh finishes, it runs
 * PortalViewGroupListener.update to resize the top component. Skin changes fan out to the button,
 * header and footer controllers.
 */
package com.lanritec.mobileclient.web.layout.header

import android.content.Context
import android.widget.LinearLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lanritec.mobileclient.sdk.components.BackPressHandler
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.layout.PortalComponent
import com.lanritec.mobileclient.web.layout.PortalLayout
import com.lanritec.mobileclient.web.layout.offlineindicator.OfflineIndicatorPresenter
import com.lanritec.mobileclient.web.layout.provider.ComponentStack
import com.lanritec.mobileclient.web.layout.provider.NavigationManager
import com.lanritec.mobileclient.web.layout.provider.NavigationModel
import com.lanritec.mobileclient.web.layout.views.PortalViewGroup

internal class PortalLayoutManager(portal: PortalLayout, portalComponent: PortalComponent) {
  private val rootView: PortalViewGroup
  private val navigationManager: NavigationManager
  private val headerController: HeaderController?
  private val actionButtonController: FabController?
  private val footerController: BottomNavigationPresenter?
  private val offlineController: OfflineIndicatorPresenter?
  private val listener: PortalViewGroupListener

  fun applySkin(skin: SkinConfig) {
    actionButtonController?.applySkin(skin)
    headerController?.setSkin(skin)
    footerController?.applySkin(skin)
  }

  /**
   * Pushes the component through the navigation manager; returns false when it was not added.
   */
  fun pushComponent(component: ViewComponent): Boolean {
    return navigationManager.pushComponent(component)
  }

  /**
   * Pops the component off the stack whose top it is.
   */
  fun popComponent(component: ViewComponent) {
    navigationManager.popComponent(component)
  }

  fun removeStack(stackId: String) {
    navigationManager.removeStack(stackId)
  }

  fun removeComponent(component: ViewComponent) {
    navigationManager.removeComponent(component)
  }

  fun getCurrentStackId(): String {
    return navigationManager.selectedId
  }

  fun getStackSize(): Int {
    return navigationManager.currentSize
  }

  fun getCurrentComponent(): ViewComponent? {
    return navigationManager.topComponent
  }

  fun isStackEmpty(): Boolean {
    // The result is whatever restoreSelection returns, so this call also runs that method on the
    // navigation manager.
    return navigationManager.restoreSelection()
  }

  fun clear() {
    // Footer and offline observers are removed before the stacks are cleared.
    footerController?.unobserve()
    offlineController?.unobserve()
    navigationManager.clearAll()
  }

  fun createStackView(id: String, context: Context): ComponentStack {
    return navigationManager.createStack(id, context)
  }

  fun navigateBack() {
    navigationManager.restorePrevious()
  }

  fun switchTab(tabId: String, animated: Boolean) {
    // Selecting the tab that is already selected does nothing, so no switch or layout update runs.
    if (navigationManager.selectedId != tabId) {
      navigationManager.selectStack(tabId, animated)
    }
  }

  fun updateFab() {
    actionButtonController?.refresh()
  }

  fun scheduleHeaderUpdate() {
    // The resize pass runs only after the header transition ends, at once when the header layout
    // is unchanged, and not at all when there is no top component.
    headerController?.refreshHeader { listener.update() }
  }

  fun updateHeader() {
    // Runs the resize pass directly, without refreshing the header.
    listener.update()
  }

  fun refreshFooter() {
    footerController?.refreshState()
  }

  private fun updateLayout() {
    actionButtonController?.refresh()
    footerController?.refreshState()
    // The header goes last because its completion callback runs the resize pass, which reads the
    // new header's height.
    headerController?.refreshHeader { listener.update() }
  }

  init {
    // Every lookup goes through portal.requireView(), so this constructor must run after the
    // portal's view exists.
    rootView = portal.requireView().findViewById(IdRes.portalRootView)
    // Navigation changes call updateLayout, which reads the controller and listener fields
    // assigned further down in this block.
    navigationManager = NavigationManager(rootView, NavigationModel(portalComponent), { updateLayout() })
    val header: AppBarLayout? = portal.requireView().findViewById(IdRes.appBarLayout)
    // Header back clicks call the portal's onBackPressed inside the BackPressHandler scope.
    headerController = header?.let { HeaderController(portal, navigationManager, header, { with(BackPressHandler) { portal.onBackPressed() } }) }
    val fab: FloatingActionButton? = portal.requireView().findViewById(IdRes.floatingActionButton)
    actionButtonController = fab?.let { FabController(navigationManager, fab) }
    val footer: LinearLayout? = portal.requireView().findViewById(IdRes.bottomBar)
    footerController = footer?.let {  BottomNavigationPresenter(navigationManager, footer, portal) }
    val offline: LinearLayout? = portal.requireView().findViewById(IdRes.bottomBar)
    offlineController = offline?.let { OfflineIndicatorPresenter(offline, portal) }
    // Created last because it needs every controller; its init registers it with rootView.
    listener = PortalViewGroupListener(rootView, navigationManager, headerController, footerController, actionButtonController, offlineController)
  }
}
