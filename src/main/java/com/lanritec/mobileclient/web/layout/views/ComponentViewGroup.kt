/*
 * A FrameLayout that can drop its child carrying the component overlay id.
 */
package com.lanritec.mobileclient.web.layout.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.lanritec.mobileclient.web.IdRes

class ComponentViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * findViewById also searches nested views, but removeView only detaches a direct child; if
     * there is no overlay, nothing happens.
     */
    fun removeOverlay() {
        val overlay = findViewById<View>(IdRes.componentOverlay)
        overlay?.run { removeView(this) }
    }
}
