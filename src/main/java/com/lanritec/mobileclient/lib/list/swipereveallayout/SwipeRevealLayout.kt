package com.lanritec.mobileclient.lib.list.swipereveallayout

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper

/**
 * A row whose last child is the main view; the other children lie beneath it and are revealed when
 * the main view is dragged sideways. A child with END (or RIGHT) layout gravity is revealed by
 * swiping left, any other one by swiping right. Drag edge bit 1 stands for swiping right and bit 2
 * for swiping left; drag states are 0 closed, 2 open and 4 dragging.
 */
class SwipeRevealLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface DragStateChangeListener {
        fun onDragStateChanged(state: Int)
    }

    /**
     * A child beneath the main view; the main view may be dragged by its width.
     */
    class RevealView(val view: View) {
        /**
         * This is zero before the view is measured, so open() has nothing to move by and
         * dragDistance reports 0.
         */
        val horizontalDragRange: Int
            get() = view.width
    }

    /**
     * The main view with the views it reveals at either edge.
     */
    inner class Card {
        /**
         * The map is rebuilt from the children on every call, so it follows children that are
         * added or given new gravity later.
         */
        fun getRevealView(edge: Int): RevealView? = revealViews()[edge]

        /**
         * Moves the revealed views along with the main view.
         */
        fun onDrag(dx: Int) {
            // Each revealed view is shifted by the same dx as the main view.
            revealViews().values.forEach { it.view.offsetLeftAndRight(dx) }
        }
    }

    /** 0: the revealed views stay beneath the main view, 1: they move with it. */
    var swipeMode: Int = 0
    /** The edges the main view may be dragged towards. */
    var dragEdge: Int = 3
    /**
     * 0 means no direction yet; otherwise it uses the same edge bits, and dragEdge's default 3 is
     * both of them.
     */
    var swipeDirection: Int = 0
    var dragState: Int = 0
    var isScrolling: Boolean = false
    var isDraggedTooFar: Boolean = false
    /** True while a settle started by open or close runs; a user's touch resets it. */
    var draggingState: Boolean = false
    var isDragLocked: Boolean = false
        private set
    /** Flings slower than this, in dp per second, are not counted. */
    var minFlingVelocity: Int = DEFAULT_MIN_FLING_VELOCITY

    /** Last position of the main view, kept across layout passes. */
    var lastMainLeft: Int = 0
    var lastMainTop: Int = 0

    /** The rest (closed) bounds of the main view. */
    val closedRect = Rect()
    val closedLeft: Int
        get() = closedRect.left
    val closedTop: Int
        get() = closedRect.top

    /**
     * A sensitivity of 1.0 keeps the helper's normal touch slop.
     */
    val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1.0f, DragCallback(this))
    private val gestureDetector = GestureDetectorCompat(context, SwipeGestureListener(this))
    private var swipeListener: SwipeRevealListener? = null
    private var dragStateChangeListener: DragStateChangeListener? = null
    private val card = Card()
    private var laidOut = false
    private var openOnLayout = false

    init {
        // Touches starting at any border of the layout are reported as edge drags too.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_ALL)
    }

    /**
     * The last child is drawn on top, which is why it is the dragged view. With no children,
     * getChildAt returns null and this getter throws, so callers check childCount < 2 first.
     */
    val mainLayout: View
        get() = getChildAt(childCount - 1)

    /** The edges that have a view to reveal. */
    val allowedDragEdges: Int
        get() = revealViews().keys.fold(0) { edges, edge -> edges or edge }

    /**
     * The offset of the main view as a share of the revealed view's width: 1 fully open to the
     * right, -1 fully open to the left, 0 closed.
     */
    val dragDistance: Float
        get() {
            // Main left at 120 with closedLeft 0 and a 240-wide right-swipe view gives 0.5. A left
            // of -240 with a 240-wide left-swipe view gives -1.
            val offset = mainLayout.left - closedLeft
            val range = card.getRevealView(if (offset >= 0) 1 else 2)?.horizontalDragRange ?: 0
            return if (range == 0) 0f else offset.toFloat() / range
        }

    /**
     * Keyed by edge: 2 for a child with RIGHT gravity, 1 for any other. allowedDragEdges ORs the
     * keys, so views on both sides give 3 and no views give 0.
     */
    private fun revealViews(): Map<Int, RevealView> {
        val views = HashMap<Int, RevealView>()
        for (index in 0 until childCount - 1) {
            val child = getChildAt(index)
            // A child without FrameLayout params counts as having no gravity, so it is revealed by
            // swiping right.
            val gravity = (child.layoutParams as? LayoutParams)?.gravity ?: Gravity.NO_GRAVITY
            // START and END are resolved against the layout direction, so END means RIGHT in
            // left-to-right layouts and LEFT in right-to-left ones.
            val horizontal = Gravity.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(this)) and
                    Gravity.HORIZONTAL_GRAVITY_MASK
            // When two children sit on the same side, the later one replaces the earlier.
            views[if (horizontal == Gravity.RIGHT) 2 else 1] = RevealView(child)
        }
        return views
    }

    fun getCurrentCard(): Card = card

    fun getSwipeListener(): SwipeRevealListener? = swipeListener

    fun setSwipeListener(listener: SwipeRevealListener?) {
        swipeListener = listener
    }

    fun getDragStateChangeListener(): DragStateChangeListener? = dragStateChangeListener

    fun setDragStateChangeListener(listener: DragStateChangeListener?) {
        dragStateChangeListener = listener
    }

    fun setLockDrag(lock: Boolean) {
        // The listener is called only when the lock actually changes.
        if (isDragLocked != lock) {
            isDragLocked = lock
            swipeListener?.onLockChanged(lock)
        }
    }

    /** Converts a velocity in pixels per second to dp per second. */
    fun getHorizontalVelocity(velocity: Int): Int = (velocity / resources.displayMetrics.density).toInt()

    fun getScreenWidth(): Int = resources.displayMetrics.widthPixels

    /** True while the main view is still being moved by the drag helper. */
    fun shouldInvalidate(): Boolean = dragHelper.viewDragState != ViewDragHelper.STATE_IDLE

    fun abortDrag() {
        dragHelper.abort()
    }

    /**
     * Reveals the view of the last swipe direction, or the first edge that has one.
     */
    fun open(animation: Boolean) {
        // Tries edge 1, then edge 2, and returns without moving when no edge has a view to reveal.
        val edge = if ((swipeDirection and allowedDragEdges) != 0) swipeDirection else
            listOf(1, 2).firstOrNull { (it and allowedDragEdges) != 0 } ?: return
        val range = card.getRevealView(edge)?.horizontalDragRange ?: return
        swipeDirection = edge
        // Before the first layout the width is not known yet, so onLayout does the opening.
        openOnLayout = !laidOut
        // With closedLeft 0 and a 240-wide view, edge 1 moves the main view to 240 and edge 2
        // moves it to -240.
        moveMainTo(if (edge == 1) closedLeft + range else closedLeft - range, animation)
        if (!animation) dragState = 2
    }

    fun close(animation: Boolean) {
        openOnLayout = false
        moveMainTo(closedLeft, animation)
        if (!animation) dragState = 0
    }

    private fun moveMainTo(left: Int, animation: Boolean) {
        draggingState = true
        // With fewer than two children, or before the first layout, only the target is stored, and
        // onLayout applies it.
        if (childCount < 2 || !laidOut) {
            lastMainLeft = left
            lastMainTop = closedTop
            return
        }
        if (animation) {
            dragHelper.smoothSlideViewTo(mainLayout, left, closedTop)
        } else {
            dragHelper.abort()
            // offsetLeftAndRight is relative, so the view is moved by the difference from its
            // current left.
            mainLayout.offsetLeftAndRight(left - mainLayout.left)
            // Uses the distance moved since lastMainLeft, and the revealed views follow only in
            // swipeMode 1.
            if (swipeMode == 1) card.onDrag(left - lastMainLeft)
            lastMainLeft = mainLayout.left
            lastMainTop = mainLayout.top
        }
        ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount < 2) return
        val main = mainLayout
        // The frame layout puts every child at its rest position; the main view then gets its
        // dragged offset back, so a layout pass does not snap it closed.
        closedRect.set(main.left, main.top, main.right, main.bottom)
        if (!laidOut) {
            laidOut = true
            // 0,0 counts as "never set", so a position stored as exactly 0,0 before layout is
            // replaced by the laid-out one.
            if (lastMainLeft == 0 && lastMainTop == 0) {
                lastMainLeft = main.left
                lastMainTop = main.top
            }
        }
        if (openOnLayout) {
            openOnLayout = false
            val range = card.getRevealView(swipeDirection)?.horizontalDragRange ?: 0
            lastMainLeft = if (swipeDirection == 1) closedLeft + range else closedLeft - range
            lastMainTop = closedTop
        }
        // super.onLayout put the main view back at rest, so it is moved by the full stored offset.
        main.offsetLeftAndRight(lastMainLeft - main.left)
        // The revealed views were also reset to rest, so they move by the full offset from
        // closedLeft rather than by a delta.
        if (swipeMode == 1) card.onDrag(lastMainLeft - closedLeft)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When locked or without a view to reveal, touches behave as in a plain FrameLayout.
        if (isDragLocked || childCount < 2) return super.onInterceptTouchEvent(ev)
        // Both the helper and the detector see every intercepted event; onTouchEvent feeds them in
        // the opposite order.
        dragHelper.processTouchEvent(ev)
        gestureDetector.onTouchEvent(ev)
        // The drag helper moves the row while the children still get the touch, so taps reach
        // them; the touch is taken over only while the row settles or after a scroll ended.
        val settling = dragHelper.viewDragState == ViewDragHelper.STATE_SETTLING
        val idleAfterScroll = dragHelper.viewDragState == ViewDragHelper.STATE_IDLE && isScrolling
        return settling || idleAfterScroll
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isDragLocked || childCount < 2) return super.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        dragHelper.processTouchEvent(event)
        // Every event is consumed, so the helper keeps receiving the rest of the gesture.
        return true
    }

    override fun computeScroll() {
        // true makes the helper post its switch to idle rather than make it during drawing.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    companion object {
        /**
         * This is in dp per second: 900 px/s at density 3.0 converts to exactly 300. Compare
         * against getHorizontalVelocity, not raw pixels.
         */
        const val DEFAULT_MIN_FLING_VELOCITY = 300
    }
}
