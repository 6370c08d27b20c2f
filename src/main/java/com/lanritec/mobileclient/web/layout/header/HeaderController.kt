/*
 * Swaps and animates the header content of an AppBarLayout to match the top component of the
 * navigation state. refreshHeader reads the state from the StateProvider and picks either the
 * component's own navigation decorator or a HeaderToolbar. applyAppearance then either reuses the
 * current header layout or inflates a new one through a fade-and-bounds transition. The chosen
 * decorator and skin are kept in fields and reapplied whenever a header view is attached, and
 * scroll offset changes are forwarded to the decorator's onLayout. The completion callback runs
 * when the transition ends, or at once when the layout is unchanged.
 */
package com.lanritec.mobileclient.web.layout.header

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.google.android.material.appbar.AppBarLayout
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.sdk.components.ComponentLifecycle
import com.lanritec.mobileclient.sdk.components.HeaderAppearance
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.web.LayoutRes
import com.lanritec.mobileclient.web.layout.PortalLayout
import com.lanritec.mobileclient.web.layout.behavior.AppBarLayoutBehavior
import com.lanritec.mobileclient.web.layout.provider.StateProvider

internal class HeaderController(
    private val portal: PortalLayout,
    private val stackProvider: StateProvider,
    private val appBarLayout: AppBarLayout,
    private var onBackButtonClick: () -> Unit
) {
    private var headerDecorator: ComponentLifecycle? = null
    private var skin: SkinConfig? = null
    /**
     * Resolved on first use; null when the layout params are not CoordinatorLayout params or their
     * behavior is of another type.
     */
    private val appBarBehavior: AppBarLayoutBehavior? by lazy {
        (appBarLayout.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AppBarLayoutBehavior
    }
    init {
        // The starting visibility comes from the container configuration; refreshHeader later
        // forces the bar visible.
        val shouldShow = !ContainerConfigManager.getContainerConfiguration().layout.header.hidden
        appBarLayout.visibility = if (shouldShow) View.VISIBLE else View.GONE
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
                val contentView = getContentView(layout)
                if (contentView != null) {
                    headerDecorator?.onLayout(contentView, verticalOffset, layout.totalScrollRange)
                }
            }
        })
    }
    private fun inflateHeader(layout: AppBarLayout, resId: Int): Scene {
        // Records the layout id before inflating, so a later applyAppearance can tell that this
        // layout is already shown.
        setHeaderHeight(layout, resId)
        // Inflated without attaching; the Scene puts it into the layout when TransitionManager.go
        // enters the scene.
        val headerView = portal.layoutInflater.inflate(resId, layout, false)
        headerDecorator?.onViewAttached(headerView)
        skin?.let { headerDecorator?.applySkin(it) }
        return Scene(layout, headerView)
    }

    @Synchronized
    private fun applyAppearance(headerConfig: ViewComponent.Header?, callback: () -> Unit) {
        // When there is no header config, the container-wide hidden setting decides.
        val hidden = headerConfig?.isHidden
                ?: ContainerConfigManager.getContainerConfiguration().layout.header.hidden

        // Hidden and UNEXPANDED headers both drop the decorator and swap in LayoutRes.emptyHeader,
        // so later offset changes reach no decorator.
        if (hidden) {
            headerDecorator = null
            animateHeaderChange(appBarLayout, LayoutRes.emptyHeader, callback)
            return
        }

        if (headerConfig?.appearance == HeaderAppearance.UNEXPANDED) {
            headerDecorator = null
            animateHeaderChange(appBarLayout, LayoutRes.emptyHeader, callback)
            return
        }

        val layoutRes = headerConfig?.customLayout ?: LayoutRes.defaultHeader
        // Same layout as last inflated, e.g. two components both on defaultHeader: no transition
        // runs; the existing first child is bound to the new decorator, reskinned and expanded,
        // and the callback fires synchronously.
        if (layoutRes == getHeaderHeight(appBarLayout)) {
            getContentView(appBarLayout)?.let { headerDecorator?.onViewAttached(it) }
            skin?.let { headerDecorator?.applySkin(it) }
            appBarLayout.setExpanded(true)
            appBarLayout.applyDimming(headerConfig?.appearance === HeaderAppearance.DIMMED)
            callback()
            return
        }

        // When scrolled away from the top, the old views are removed and the bar is snapped open
        // without animation before the new scene is entered.
        if (!isAtTop()) {
            appBarLayout.removeAllViews()
            appBarLayout.setExpanded(true, false)
        }
        animateHeaderChange(appBarLayout, layoutRes, callback)
        appBarLayout.applyDimming(headerConfig?.appearance === HeaderAppearance.DIMMED)
    }

    private fun animateHeaderChange(layout: AppBarLayout, layoutRes: Int, callback: () -> Unit) {
        val transitionData = inflateHeader(layout, layoutRes)
        val transition = TransitionSet().apply {
            addTransition(Fade(Fade.OUT))
            addTransition(ChangeBounds())
            addTransition(Fade(Fade.IN))
            // The duration is the platform's short animation time.
            setDuration(appBarLayout.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            addListener(object : Transition.TransitionListener {
                override fun onTransitionStart(transition: Transition) {}
                override fun onTransitionCancel(transition: Transition) {}
                override fun onTransitionPause(transition: Transition) {}
                override fun onTransitionResume(transition: Transition) {}
                // Only the end event runs the callback; cancel, pause and resume do nothing.
                override fun onTransitionEnd(transition: Transition) = callback()
            })
        }
        // Set just before the scene change; nothing in this class clears it.
        setFirstChangeAfterTransition(appBarLayout, true)
        TransitionManager.go(transitionData, transition)
    }

    @JvmName("currentAppBarBehavior") private fun getAppBarBehavior() = appBarBehavior

    /**
     * A missing behavior counts as not at the top.
     */
    private fun isAtTop() = getAppBarBehavior()?.topAndBottomOffset == 0

    fun setSkin(skin: SkinConfig) {
        this.skin = skin
        headerDecorator?.applySkin(skin)
    }

    val headerHeight: Int
        get() = if (appBarLayout.visibility == View.VISIBLE) appBarLayout.height else 0

    fun setAppBarLocked(locked: Boolean) {
        // Unlocking while scrolled re-expands the bar with animation; swipe is then enabled
        // exactly when locked is true.
        if (!locked && !isAtTop()) appBarLayout.setExpanded(true)
        getAppBarBehavior()?.setSwipeEnabled(locked)
    }

    @Synchronized
    fun refreshHeader(onEnd: () -> Unit) {
        // Returns without calling onEnd when there is no state or no top component.
        val state = stackProvider.state ?: return
        val topComponent = state.top ?: return
        appBarLayout.visibility = View.VISIBLE
        // The toolbar's back button flag is true only when the stack holds more than one
        // component.
        headerDecorator = topComponent.header?.navigation ?: HeaderToolbar(
            topComponent,
            state.size > 1,
            onBackButtonClick)
        applyAppearance(topComponent.header, onEnd)
    }
}
