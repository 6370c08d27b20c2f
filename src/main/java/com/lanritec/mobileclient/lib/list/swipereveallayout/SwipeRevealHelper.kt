/*
 * Remembers the open or closed state of many SwipeRevealLayout views by string id, so a view
 * rebound to an id shows that id's last state. When enabled, it closes the others as soon as a
 * second layout opens. Each bound layout reports its drag state through a listener into
 * dragStates. closeAll and closeOthersExcept reset those states to 0 and animate the layouts
 * closed under one shared lock.
 */
package com.lanritec.mobileclient.lib.list.swipereveallayout

import java.util.Collections
import java.util.HashMap
import java.util.HashSet

class SwipeRevealHelper {

    @Volatile
    private var enabled = false

    private var dragStates: MutableMap<String, Int> =
        Collections.synchronizedMap(HashMap<String, Int>())
    private val layouts: MutableMap<String, SwipeRevealLayout> = Collections.synchronizedMap(
        HashMap<String, SwipeRevealLayout>())
    private val lockedIds: MutableSet<String> =
        Collections.synchronizedSet(HashSet<String>())
    private val lock = Any()

    fun addLayout(swipeLayout: SwipeRevealLayout, id: String) {
        if (swipeLayout.shouldInvalidate()) {
            swipeLayout.invalidate()
        }
        // A layout moving to a new id is first dropped from its old entry, so one view is never
        // closed or reopened for two ids.
        layouts.values.remove(swipeLayout)
        layouts[id] = swipeLayout
        swipeLayout.abortDrag()
        swipeLayout.setDragStateChangeListener(object : SwipeRevealLayout.DragStateChangeListener {
            override fun onDragStateChanged(state: Int) {
                dragStates[id] = state
                if (enabled) {
                    closeOthersExcept(
                        id,
                        swipeLayout
                    )
                }
            }
        })
        // An id seen for the first time is recorded as 0 and shown closed without animation.
        if (!dragStates.containsKey(id)) {
            dragStates[id] = 0
            swipeLayout.close(false)
        } else {
            val dragState = dragStates[id]
            // states 0, 1 and 4 are shown closed, all others open
            if (dragState != null && dragState == 0 || dragState != null
                && dragState == 1 || dragState != null && dragState == 4
            ) {
                swipeLayout.close(false)
            } else {
                swipeLayout.open(false)
            }
        }
        swipeLayout.setLockDrag(lockedIds.contains(id))
    }

    /**
     * Closes every layout when at least one of them is open
     */
    fun closeAll() {
        synchronized(lock) {
            if (countOpenLayouts() > 0) {
                for (k in dragStates) {
                    k.setValue(0)
                }
                for (v in layouts.values) {
                    v.close(true)
                }
            }
        }
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    private fun closeOthersExcept(
            id: String,
            swipeLayout: SwipeRevealLayout
    ) {
        synchronized(lock) {
            // Nothing happens until more than one layout counts as open, so a single open layout
            // is left alone.
            if (countOpenLayouts() > 1) {
                for (k in dragStates) {
                    if (k.key != id) {
                        k.setValue(0)
                    }
                }
                for (v in layouts.values) {
                    if (v != swipeLayout) {
                        v.close(true)
                    }
                }
            }
        }
    }

    private fun countOpenLayouts(): Int {
        var result = 0
        for (dragState in dragStates.values) {
            // Only states 2 and 3 count as open.
            if (dragState == 2 || dragState == 3) {
                result++
            }
        }
        return result
    }

    companion object
}
