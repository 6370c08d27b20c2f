/*
 * Drives the drag of a SwipeRevealLayout's mainLayout through ViewDragHelper callbacks. A touch or
 * an edge drag captures mainLayout. clampViewPositionHorizontal then bounds each move to the
 * current card's reveal range and records swipeDirection. onViewPositionChanged passes each move
 * to the card and the listener, and onViewReleased settles mainLayout open or closed using the
 * recorded direction. The callback keeps no state of its own and works only on fields of layout,
 * such as dragState, draggingState and lastMainLeft.
 */
package com.lanritec.mobileclient.lib.list.swipereveallayout

import android.view.View

import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper

import kotlin.math.max
import kotlin.math.min

class DragCallback internal constructor(private val layout: SwipeRevealLayout) :
    ViewDragHelper.Callback() {
    override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
        super.onViewPositionChanged(changedView, left, top, dx, dy)

        // When swipeMode is 1 and dragEdge has bit 1 or 2 set, every move passes its horizontal
        // delta dx to the current card's onDrag.
        if (layout.swipeMode == 1) {
            if ((layout.dragEdge and 1) > 0 || (layout.dragEdge and 2) > 0) {
                layout.getCurrentCard().onDrag(dx)
            }
        }

        // notify the listener only when the main view really moved
        if (!(layout.mainLayout.left == layout.closedLeft && layout.mainLayout.top == layout.closedTop)) {
            layout.getSwipeListener()?.let {
                // The branches are checked in order: a position equal to closedRect reports
                // onOpened, a dragDistance of exactly 1F or -1F reports drag state 1 or 2, and any
                // other distance goes to onSlide.
                if (layout.mainLayout.left == layout.closedRect.left
                    && layout.mainLayout.top == layout.closedRect.top
                ) {
                    it.onOpened(layout)
                } else if (layout.dragDistance == 1F) {
                    it.onDragStateChanged(layout, 1)
                } else if (layout.dragDistance == -1F) {
                    it.onDragStateChanged(layout, 2)
                } else {
                    it.onSlide(
                        layout,
                        layout.dragDistance
                    ) // ratio is exposed here
                }
            }
        }

        // The stored position is what the next callback compares against, and the redraw is
        // scheduled for the next animation frame.
        layout.lastMainLeft = layout.mainLayout.left
        layout.lastMainTop = layout.mainLayout.top
        ViewCompat.postInvalidateOnAnimation(layout)
    }

    override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
        // Both checks use one threshold, so any velocity strictly between -minFlingVelocity and
        // minFlingVelocity counts as no fling, and the position decides.
        val isFlingingRight = layout.getHorizontalVelocity(xvel.toInt()) >= layout.minFlingVelocity
        val isFlingingLeft = layout.getHorizontalVelocity(xvel.toInt()) <= -layout.minFlingVelocity

        // Only the results 1 and 2 are handled; 0 or 3 leaves mainLayout where it was released.
        // Example for 1, with closedRect.left 0 and a reveal range of 200: a slow release at 120
        // is at least 100 and opens, while one at 80 closes unless flung right. A left fling
        // closes even past the halfway point.
        when (layout.swipeDirection and layout.allowedDragEdges) {
            1 ->
                if (isFlingingRight || !isFlingingLeft && layout.mainLayout.left >= layout.closedRect.left + (layout.getCurrentCard().getRevealView(1)?.horizontalDragRange ?: 0) / 2) {
                    layout.open(true)
                } else {
                    layout.close(true)
                }
            2 ->
                if (!isFlingingRight && (isFlingingLeft || layout.mainLayout.left <= layout.closedRect.left - (layout.getCurrentCard().getRevealView(2)?.horizontalDragRange ?: 0) / 2)) {
                    layout.open(true)
                } else {
                    layout.close(true)
                }
        }
    }

    override fun onViewDragStateChanged(state: Int) {
        super.onViewDragStateChanged(state)
        // prevState is read before the update, so the listener below fires only when dragState
        // really changes.
        val prevState = layout.dragState
        when (state) {
            ViewDragHelper.STATE_IDLE -> run {
                // After an over-far drag, dragState is left as it was and mainLayout slides back
                // to closedRect 300 ms later, but only if the view has a handler.
                if (layout.isDraggedTooFar) {
                    layout.isDraggedTooFar = false

                    // slide the main view back after a short delay
                    if (layout.handler != null) {
                        layout.handler.postDelayed({
                            layout.dragHelper.smoothSlideViewTo(layout.mainLayout, layout.closedRect.left, layout.closedRect.top)
                            ViewCompat.postInvalidateOnAnimation(layout)
                        }, 300
                        )
                    }
                } else {
                    // handle the state after the drag
                    var valueToCheck =
                        if ((layout.dragEdge and 1) <= 0 && (layout.dragEdge and 2) <= 0) {
                            layout.mainLayout.top != layout.closedRect.top
                        } else {
                            layout.mainLayout.left != layout.closedRect.left
                        }
                    // Example: a mainLayout left of 150 against a closedRect.left of 0 gives 2,
                    // and a left equal to closedRect.left gives 0.
                    layout.dragState = if (valueToCheck) 2 else 0
                }
            }
            ViewDragHelper.STATE_DRAGGING -> run {
                layout.dragState = 4
            }
            else -> {
                // STATE_SETTLING--(auto settling while flinging)
            }
        }

        if (!layout.draggingState && prevState != layout.dragState && layout.getDragStateChangeListener() != null) {
            layout.getDragStateChangeListener()
                ?.onDragStateChanged(layout.dragState)
        }
    }

    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        // The capture goes through the explicit captureChildView on mainLayout, whichever child
        // was touched. The false return keeps the helper from capturing the touched child itself,
        // and resetting draggingState lets later state changes reach the listener.
        layout.draggingState = false
        return if (layout.isDragLocked) {
            false // do not allow touch events to be used if locked
        } else {
            layout.dragHelper.captureChildView(layout.mainLayout, pointerId)
            false
        }
    }

    // Limits the main view to the revealed area of the current drag direction
    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        // swiping to the right
        val rightRevealView =
            if ((layout.dragEdge and 1) > 0 && left > layout.closedRect.left &&
                (layout.allowedDragEdges and 1) > 0
            ) {
                layout.getCurrentCard().getRevealView(1)
            } else {
                null
            }
        if (rightRevealView != null) {
            layout.swipeDirection = 1
            val minLeftBound =
                min(left, layout.closedRect.left + rightRevealView.horizontalDragRange)
            return max(minLeftBound, layout.closedRect.left)
        }

        // swiping to the left
        if ((layout.dragEdge and 2) <= 0 || left >= layout.closedRect.left ||
            (layout.allowedDragEdges and 2) <= 0
        ) {
            // Returning child.left keeps mainLayout in place when the requested move has no
            // permitted reveal view.
            return child.left
        }
        val leftRevealView = layout.getCurrentCard().getRevealView(2) ?: return child.left
        layout.swipeDirection = 2
        val minLeftBound = min(left, layout.closedRect.left)
        val maxLeftBound = layout.closedRect.left - leftRevealView.horizontalDragRange
        return max(minLeftBound, maxLeftBound)
    }

    // vertical dragging is not supported
    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        return when (layout.dragEdge) {
            else -> child.top
        }
    }

    override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int) {
        super.onEdgeDragStarted(edgeFlags, pointerId)

        // dragging from the edge opposite to the drag edge
        val isRevealingLeft = (layout.dragEdge == 2 && edgeFlags == ViewDragHelper.EDGE_LEFT)
        // Both tests compare dragEdge for equality, so a dragEdge with both bits set never starts
        // an edge capture here.
        val isRevealingRight = (layout.dragEdge == 1 && edgeFlags == ViewDragHelper.EDGE_RIGHT)
        if (layout.isDragLocked) {
            return
        }

        if ((isRevealingLeft || isRevealingRight)) {
            layout.dragHelper.captureChildView(
                layout.mainLayout,
                pointerId
            )
        }
    }
}
