/*
 * Displays the offline indicator as an inflated layout with one label, whose look is driven by the
 * assigned OfflineIndicatorState. At construction it captures the label's typeface, its text color
 * and any solid background as a base style. Assigning state applies that state's visuals at once,
 * and applyStyle fills each attribute a skin style leaves null from the base style. Clicking the
 * label calls the current retry listener.
 */
package com.lanritec.mobileclient.web.layout.offlineindicator

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.LayoutRes

class OfflineIndicatorView : LinearLayout {
    var onRetryListener: () -> Unit = DefaultRetryAction
    var state: OfflineIndicatorState = OfflineIndicatorState.HIDDEN
        set(value) {
            field = value
            value.apply(this)
        }
    var skin = OfflineIndicatorSkinConfiguration()

    private val style: OfflineIndicatorStyle

    var label: AppCompatTextView

    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        View.inflate(context, LayoutRes.offlineIndicator, this)
        label = findViewById(IdRes.label)
        // The listener is read at click time, so replacing onRetryListener later still takes
        // effect.
        label.setOnClickListener {
            onRetryListener()
        }
        isClickable = true

        // The base font size of 14 is used whenever a skin style has no fontSize.
        style = OfflineIndicatorStyle(
                14.0f,
                label.typeface,
                (background as? ColorDrawable)?.color,
                label.textColors.defaultColor)

    }

    fun applyStyle(style: OfflineIndicatorStyle) {
        (style.typeface ?: this.style.typeface)?.let { label.typeface = it }
        (style.textColor ?: this.style.textColor)?.let { label.setTextColor(it) }
        (style.backgroundColor ?: this.style.backgroundColor)?.let { setBackgroundColor(it) }
        label.textSize = style.fontSize ?: this.style.fontSize ?: return
    }

    fun setOnRetryClickListener(listener: () -> Unit) {
        onRetryListener = listener
    }
}
