/*
 * Gates the app bar's nested scrolling and touch dragging on one flag. While swipeEnabled is
 * false, which is the default, nested scrolls never start and touches are never intercepted, so
 * the bar stays in place. When the flag is true, both decisions fall through to
 * AppBarLayout.Behavior.
 */
package com.lanritec.mobileclient.web.layout.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class AppBarLayoutBehavior : AppBarLayout.Behavior {
    private var swipeEnabled: Boolean = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    override fun onStartNestedScroll(
        parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View, axes: Int, type: Int
    ) = swipeEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, axes, type)

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: AppBarLayout, ev: MotionEvent) =
        swipeEnabled && super.onInterceptTouchEvent(parent, child, ev)
}
