/*
 * Sets a header's title text, styles it from the skin, and drives a MotionLayout animation from
 * the app bar's scroll offset. The view from onViewAttached and the skin from applySkin are both
 * kept, so the style is applied whichever of the two calls comes first.
 */
package com.lanritec.mobileclient.web.layout.header

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.lanritec.mobileclient.sdk.components.ComponentLifecycle
import com.lanritec.mobileclient.sdk.skin.ContainerFormat
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.sdk.skin.colorInt
import com.lanritec.mobileclient.sdk.skin.typeface
import com.lanritec.mobileclient.web.IdRes

/**
 * Configures the title text of a header view
 *
 * @param title text shown as the header title
 */
internal open class TitleHeader(private val title: String?) :
    ComponentLifecycle {
    private var headerView: View? = null
    private var skin: SkinConfig? = null

    /**
     * Only the mobileHeader container format is read. Without an attached view, a matching format
     * or the title view, the skin is only stored.
     */
    override fun applySkin(skin: SkinConfig) {
        this.skin = skin
        val headerView = headerView

        if (headerView != null) {
            val containerFormat =
                skin.containers[ContainerFormat.Key.mobileHeader]
            if (containerFormat != null) {
                val titleTextView = headerView.findViewById<TextView>(IdRes.titleHeaderText)
                if (titleTextView != null) {
                    val typeface = containerFormat.header.typeface
                    val textColorInt = containerFormat.header.colorInt
                    // The typeface is always applied in bold. Typeface and colour are each set
                    // only when the skin provides them.
                    if (typeface != null) titleTextView.setTypeface(typeface, Typeface.BOLD)
                    if (textColorInt != null) titleTextView.setTextColor(textColorInt)
                }
            }
        }
    }

    override fun onLayout(view: View, verticalOffset: Int, totalScrollRange: Int) {
        // Views that are not a MotionLayout are ignored.
        val motionLayout = view as? MotionLayout ?: return

        // The offset is zero or negative as the header scrolls away, so the progress grows with
        // the collapse. For example, an offset of -150 over a range of 300 gives 0.5.
        val progress = Math.abs(-verticalOffset / totalScrollRange.toFloat())
        motionLayout.setProgress(progress)
    }

    override fun onViewAttached(view: View) {
        headerView = view
        view.findViewById<TextView>(IdRes.titleHeaderText)?.run { text = title }

        // This re-applies a skin that arrived before the view was attached.
        skin?.also { applySkin(it) }
    }
}
