/*
 * A FrameLayout that follows the soft keyboard of its activity and tells registered listeners when
 * the keyboard shows or hides, or when other insets change. At construction it puts an insets
 * listener on the activity's content view. Each insets pass compares the keyboard's visibility
 * with the stored flag, so the show and hide callbacks fire only on transitions. It also removes
 * its portal overlay child at most once.
 */
package com.lanritec.mobileclient.web.layout.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lanritec.mobileclient.web.IdRes

class PortalViewGroup @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface KeyboardListener {
        fun onKeyboardShown(portalViewGroup: PortalViewGroup)
        fun onKeyboardHidden(portalViewGroup: PortalViewGroup)
        fun onInsetsChanged(portalViewGroup: PortalViewGroup)
    }

    /**
     * The last keyboard visibility seen; KeyboardInsetsListener updates it to detect transitions.
     */
    private var keyboardVisible = false
    /**
     * This is set on the first removeOverlay call, even when no overlay was found, so later calls
     * skip the lookup.
     */
    private var overlayRemoved = false
    private val listeners = mutableListOf<KeyboardListener>()

    private class KeyboardInsetsListener(private val contentView : View,private val group: PortalViewGroup) : androidx.core.view.OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Runs the content view's default inset handling before the keyboard visibility is
            // read.
            ViewCompat.onApplyWindowInsets(v, insets)
            // keyboard visibility as reported by the content view's root insets
            val keyboardVisible = ViewCompat.getRootWindowInsets(contentView)?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
            if (keyboardVisible && !group.keyboardVisible) {
                group.keyboardVisible = true
                group.listeners.forEach { it.onKeyboardShown(group) }
            } else if (!keyboardVisible && group.keyboardVisible) {
                group.keyboardVisible = false
                group.listeners.forEach { it.onKeyboardHidden(group) }
            } else {
                // Neither transition happened, so this reports other inset changes, but only once
                // the group has a nonzero height.
                if (group.height > 0) {
                    group.listeners.forEach { it.onInsetsChanged(group) }
                }
            }
            // Returns the incoming insets rather than the result of the default handling.
            return insets
        }
    }

    init {
        // Only an AppCompatActivity context gets keyboard tracking. A view made under any other
        // context registers no listener, so its callbacks never fire. A view can hold only one
        // such listener, so a later PortalViewGroup in the same activity replaces this one.
        when (context) {
            is AppCompatActivity -> {
                context.findViewById<View>(android.R.id.content)?.let { contentView ->
                    ViewCompat.setOnApplyWindowInsetsListener(contentView, KeyboardInsetsListener(contentView,this))
                }
            }
        }
    }
    /**
     * Listeners are called in the order they were added, and none are ever removed.
     */
    fun addListener(listener: KeyboardListener) {
        listeners.add(listener)
    }

    fun removeOverlay() {
        if (!overlayRemoved) {
            findViewById<View>(IdRes.portalOverlay)?.let { removeView(it) }
            overlayRemoved = true
        }
    }
}
