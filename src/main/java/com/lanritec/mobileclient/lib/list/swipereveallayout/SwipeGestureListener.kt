/*
 * Keeps the layout's isScrolling flag current from gesture events: a new touch clears it, and any
 * scroll or fling sets it.
 */
package com.lanritec.mobileclient.lib.list.swipereveallayout

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * A [GestureDetector.SimpleOnGestureListener] which tracks scrolling and flinging on the layout
 */
class SwipeGestureListener internal constructor(private val layout: SwipeRevealLayout) : GestureDetector.SimpleOnGestureListener() {
    private var scrolled = false

    override fun onDown(e: MotionEvent): Boolean {
        layout.isScrolling = false
        scrolled = false
        return true
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        layout.isScrolling = true
        return false
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        layout.isScrolling = true
        // Once a scroll begins, the parent is asked not to intercept, so a scrolling container
        // does not take over the rest of the gesture.
        if (layout.getParent() != null) {
            // Disallow the parent to intercept touch events.
            layout.getParent().requestDisallowInterceptTouchEvent(true)
        }
        return false
    }
}
