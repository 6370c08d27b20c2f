/*
 * Lets a WebView act as an AndroidX nested scrolling child, so a parent view can consume vertical
 * drags before and after the web content scrolls. Every NestedScrollingChild method delegates to
 * one NestedScrollingChildHelper. Touch events drive the sequence: a down starts a vertical nested
 * scroll, each move sends pre-scroll and scroll amounts to the parent, and up, cancel or a second
 * finger stops it. The WebView's own touch handling runs after this for every event.
 */
package com.lanritec.mobileclient.sdk.webview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import kotlin.math.max

/**
 * Enables Nested scroll for WebView
 */
open class NestedScrollWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    WebView(context, attrs, defStyleAttr), NestedScrollingChild {
    /**
     * Holds the last finger y, corrected by how far the parent moved this view, so the next delta
     * does not include the view's own movement.
     */
    private var lastY: Int = 0
    /**
     * Running total of how far nested parents shifted this view during the current drag. It is
     * reset on every down event.
     */
    private var nestedScrollOffset: Int = 0
    /**
     * Created on first use. The init block already reaches it through setNestedScrollingEnabled.
     */
    private val childHelper: NestedScrollingChildHelper by lazy { NestedScrollingChildHelper(this) }

    init {
        isNestedScrollingEnabled = true
    }

    private fun beginNestedDrag(y: Int) {
        nestedScrollOffset = 0
        lastY = y
        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
    }

    private fun scrollWithNested(
        y: Int,
        event: MotionEvent
    ) {
        val consumedScroll = IntArray(2)
        val scrollOffset = IntArray(2)
        // A positive deltaY means the finger moved up. For example, lastY 500 and y 480 give 20.
        // If the parent pre-consumes 5 and shifts the view up by 5 (scrollOffset[1] = -5), deltaY
        // becomes 15 and lastY becomes 485.
        var deltaY = lastY - y
        if (dispatchNestedPreScroll(0, deltaY, consumedScroll, scrollOffset)) {
            deltaY -= consumedScroll[1]
            event.offsetLocation(0.toFloat(), scrollOffset[1].toFloat())
            nestedScrollOffset += scrollOffset[1]
        }
        lastY = y - scrollOffset[1]
        val oldY = scrollY
        // Only the top edge is clamped. With scrollY 0 and deltaY -15, newScrollY stays 0,
        // dyConsumed is 0 and the whole -15 goes to the parent as unconsumed. That is how a
        // downward drag at the top of the page reaches the parent; no bottom bound applies.
        val newScrollY = (max(0, oldY + deltaY))
        val dyConsumed = newScrollY - oldY
        val unconsumed = deltaY - dyConsumed

        if (dispatchNestedScroll(
                0,
                dyConsumed,
                0,
                unconsumed,
                scrollOffset
            )
        ) {
            lastY -= scrollOffset[1]
            event.offsetLocation(0.toFloat(), scrollOffset[1].toFloat())
            nestedScrollOffset += scrollOffset[1]
        }
        // Recycles the copy made in onTouchEvent. The offsets above were applied to that copy, not
        // to the event passed to the WebView.
        event.recycle()
    }

    override fun dispatchNestedFling(
        velocityX: Float,
        velocityY: Float,
        consumed: Boolean
    ): Boolean = childHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(
        velocityX: Float,
        velocityY: Float
    ): Boolean = childHelper.dispatchNestedPreFling(velocityX, velocityY)

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?
    ): Boolean = childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ): Boolean =
        childHelper.dispatchNestedScroll(
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            offsetInWindow
        )

    override fun hasNestedScrollingParent(): Boolean = childHelper.hasNestedScrollingParent()

    override fun isNestedScrollingEnabled(): Boolean = childHelper.isNestedScrollingEnabled

    override fun onTouchEvent(ev: MotionEvent?): Boolean =
        // Feed vertical drags to the nested scrolling parent, then let the WebView handle the event
        ev?.let { event ->
            val motionEvent = MotionEvent.obtain(event)
            val y = event.y.toInt()
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> beginNestedDrag(y)
                MotionEvent.ACTION_MOVE -> scrollWithNested(y, motionEvent)
                // A cancel or a second finger touching down ends the nested drag.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN ->
                    stopNestedScroll()

                MotionEvent.ACTION_UP -> stopNestedScroll()
            }
            super.onTouchEvent(event)
        } ?: super.onTouchEvent(null)

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int): Boolean = childHelper.startNestedScroll(axes)

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll()
    }
}
