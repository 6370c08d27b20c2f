/*
 * Lets a bottom navigation bar slide out of view as content scrolls, then settle fully shown or
 * fully hidden when scrolling stops. Each vertical pre-scroll shifts translationY by dy, clamped
 * between 0 and the bar's height, and reports the offset to slideListener. The stop handler
 * cancels any running animation and animates to 0 or full height, depending on which half the bar
 * is in. Snackbars in the same CoordinatorLayout are anchored above the bar. Dragging requires
 * setDragEnabled(true) and, when a slideListener is set, its isEnabled.
 */
package com.lanritec.mobileclient.web.layout.behavior

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.animation.AnimationUtils
import com.google.android.material.snackbar.Snackbar
import com.lanritec.mobileclient.sdk.components.ComponentLifecycle
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class BottomNavigationBehavior(context: Context, attrs: AttributeSet) :
    CoordinatorLayout.Behavior<LinearLayout>(context, attrs) {
    internal var slideListener: ComponentLifecycle? = null
    private var animator: ViewPropertyAnimator? = null
    private var dragEnabled: Boolean = false

    fun setDragEnabled(value: Boolean) {
        dragEnabled = value
    }

    private fun animateTranslation(view: View, value: Float) {
        val delta = abs(view.translationY - value)
        if (delta == 0F) return
        // Duration grows with distance relative to the bar's height. Moving 40 px on an 80 px bar
        // takes 150 * (0.5 + 1) = 225 ms, and a full-height move takes 300 ms.
        val duration = (150 * (delta / view.height + 1)).toLong()
        animator = view.animate()
            .translationY(value)
            .setInterpolator(AnimationUtils.DECELERATE_INTERPOLATOR)
            .setDuration(duration)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The field is cleared on end, so onStopNestedScroll only cancels animations
                    // that are still running.
                    this@BottomNavigationBehavior.animator = null
                }
            })
    }

    private fun anchorToSnackbar(layout: Snackbar.SnackbarLayout, view: View) {
        // Place the snackbar on top of the bottom navigation
        (layout.layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
            anchorId = view.id
            anchorGravity = Gravity.TOP
            gravity = Gravity.TOP
        }
    }

    override fun layoutDependsOn(
        parent: CoordinatorLayout,
        child: LinearLayout,
        dependency: View
    ): Boolean {
        if (dependency is Snackbar.SnackbarLayout) {
            // Anchoring is a side effect of the dependency check; the return value still comes
            // from the base Behavior.
            anchorToSnackbar(dependency, child)
        }
        return super.layoutDependsOn(parent, child, dependency)
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: LinearLayout, layoutDirection: Int): Boolean {
        // This runs on every layout pass, so the listener can receive repeated attach calls.
        slideListener?.onViewAttached(child)
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun onNestedPreScroll(
        parent: CoordinatorLayout,
        child: LinearLayout,
        target: View,
        dx: Int, dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        super.onNestedPreScroll(parent, child, target, dx, dy, consumed, type)
        // For example, height 120, translationY 100 and dy 40 give min(120, 140) = 120, so the bar
        // stops fully hidden. A negative dy never takes it below 0.
        val translation = max(0F, min(child.height.toFloat(), child.translationY + dy))
        child.translationY = translation
        slideListener?.onLayout(child, translation.toInt(), child.height)
    }

    override fun onStartNestedScroll(
        parent: CoordinatorLayout,
        child: LinearLayout,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean = dragEnabled && (slideListener?.let { it.isEnabled } ?: true) && axes == ViewCompat.SCROLL_AXIS_VERTICAL

    override fun onStopNestedScroll(parent: CoordinatorLayout, child: LinearLayout, target: View, type: Int) {
        super.onStopNestedScroll(parent, child, target, type)
        animator?.run {
            cancel()
            child.clearAnimation()
        }
        // Half the height uses integer division. For height 121 the threshold is 60, so
        // translation 60 shows the bar and 61 hides it.
        animateVisibility(child, child.translationY <= child.height / 2)
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: LinearLayout, ev: MotionEvent) =
        dragEnabled && (slideListener?.let { it.isEnabled } ?: true) && super.onInterceptTouchEvent(parent, child, ev)

    fun animateVisibility(view: LinearLayout, visible: Boolean) = animateTranslation(view, if (visible) 0F else view.height.toFloat())
}
