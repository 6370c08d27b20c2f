package com.lanritec.mobileclient.web.layout.header

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup

/**
 * Dims the view (makes it darker) using the standard color.
 */
fun ViewGroup.applyDimming(dimmed: Boolean) {
    val dim = if (dimmed) {
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.BLACK)
            // Alpha 128 of 255 makes the black overlay about half opaque.
            alpha = 128
        }
    } else {
        null
    }
    // Passing null clears the foreground, so undimming removes the overlay rather than leaving it
    // fully transparent.
    foreground = dim
}
