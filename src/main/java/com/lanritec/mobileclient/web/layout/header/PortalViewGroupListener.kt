/*
 * Resizes the top component to fit between header and footer and decides whether the header and
 * footer may scroll away. Keyboard, inset and offline indicator events each post update to the
 * root view, so it runs later on the UI thread rather than inside the callback. When the keyboard
 * is shown, the footer and button are hidden first; when it is hidden, they are restored. For web
 * views that shouldUpdateHeight allows, update sets a fixed height of root height minus header and
 * visible footer. Every other component gets -1, which Android layout params treat as
 * MATCH_PARENT.
 */
package com.lanritec.mobileclient.web.layout.header

import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.sdk.components.HeaderAppearance
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.components.WebViewComponent
import com.lanritec.mobileclient.web.layout.offlineindicator.OfflineIndicatorPresenter
import com.lanritec.mobileclient.web.layout.provider.NavigationManager
import com.lanritec.mobileclient.web.layout.views.PortalViewGroup

// Manages UI updates triggered by keyboard events
internal class PortalViewGroupListener(
    private val rootView: PortalViewGroup,
    private val navigationManager: NavigationManager,
    private val headerController: HeaderController?,
    private val footerController: BottomNavigationPresenter?,
    private val actionButtonController: FabController?,
    offlineIndicatorPresenter: OfflineIndicatorPresenter?
  ) : PortalViewGroup.KeyboardListener {

  /**
   * Set true when the keyboard is shown and false when it is hidden.
   */
  private var hidden = false
  /**
   * Read once at construction, whereas applyExpanded and update read the same setting from
   * configuration on every call.
   */
  private val legacyLayout = ContainerConfigManager.getContainerConfiguration().layout.tabBar.hideBarsOnScroll

  init {
    rootView.addListener(this)
    offlineIndicatorPresenter?.addListener {
      rootView.post(InvokeRunnable { update() })
    }
  }

  private fun computeContentHeight(group: PortalViewGroup): Int {
    // Example: root 1920, header 168, visible footer 144 gives 1920 - 168 - 144 = 1608.
    return computeAvailableHeight(group) - (footerController?.visibleHeight ?: 0)
  }

  private fun computeAvailableHeight(group: PortalViewGroup): Int {
    return group.height - (headerController?.headerHeight ?: 0)
  }

  private fun isDimmedHeader(component: ViewComponent): Boolean {
    // A missing controller yields -1 and a non-visible header yields 0, so neither counts as
    // dimmed.
    return (headerController?.headerHeight ?: -1) > 0 && component.header?.appearance === HeaderAppearance.DIMMED
  }

  private fun applyExpanded(expanded: Boolean) {
    headerController?.setAppBarLocked(expanded)
    // Footer scrolling is toggled only when bars hide on scroll.
    val navigation = if (ContainerConfigManager.getContainerConfiguration().layout.tabBar.hideBarsOnScroll) footerController else null
    navigation?.setScrollEnabled(expanded)
  }

  private fun setComponentHeight(component: ViewComponent, height: Int) {
    // Do not layout anything if we are in the final state
    if (component.view.layoutParams.height == height) return
    // The params object is changed in place, so requestLayout is needed for the new height to take
    // effect.
    component.view.layoutParams.height = height
    component.view.requestLayout()
  }

  /**
   * With the legacy layout, a web view keeps its natural height unless the keyboard is up, the
   * header is dimmed, or the content fits the available height.
   */
  private fun shouldUpdateHeight(component: WebViewComponent): Boolean {
    // Without the legacy layout every web view is resized.
    return !legacyLayout || hidden || isDimmedHeader(component) ||
            computeAvailableHeight(rootView) >= component.htmlHeight
  }

  override fun onKeyboardHidden(view: PortalViewGroup) {
    hidden = false
    // hidden is cleared at once, but restoring the footer and button is itself posted, together
    // with the update.
    rootView.post(Runnable {
      footerController?.setVisible(true)
      actionButtonController?.refresh()
      update()
    })
  }

  override fun onInsetsChanged(view: PortalViewGroup) {
    rootView.post(InvokeRunnable { update() })
  }

  override fun onKeyboardShown(view: PortalViewGroup) {
    hidden = true
    footerController?.setVisible(false)
    actionButtonController?.setVisible(false)
    rootView.post(InvokeRunnable { update() })
  }

  fun update() {
    val component = navigationManager.topComponent
    if (component == null) return
    // Non-web components keep height -1 and expanded true.
    val fullscreen = component is WebViewComponent
    var height = -1
    var expanded = true
    if (component is WebViewComponent) {
      if (shouldUpdateHeight(component)) {
        height = computeContentHeight(rootView)
        expanded = false
      }
    }
    setComponentHeight(component, height)
    // Non-web components get bottom padding equal to the footer's visible height when the bars do
    // not hide on scroll.
    if (!fullscreen && !ContainerConfigManager.getContainerConfiguration().layout.tabBar.hideBarsOnScroll) {
      val view = component.view
      val bottomMargin = footerController?.visibleHeight ?: 0
      view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomMargin)
    }
    // expanded is false only when a web view got a fixed height; it is passed as the header lock
    // and footer scroll flag, so a fixed-height web view turns off swipe and footer scrolling.
    applyExpanded(expanded)
  }
}
