/*
 * Gives a Snackbar's view 8 dp margins on every side, a drawable background from DrawableIds and a
 * 6 dp elevation.
 */
package com.lanritec.mobileclient.lib.ui

import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.Snackbar
import com.lanritec.mobileclient.lib.DrawableIds
import com.lanritec.mobileclient.sdk.utils.ViewUtils

fun Snackbar.withNewMaterialLook() {
    view.apply {
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            // The cast above throws unless the view's layout params are MarginLayoutParams; dp
            // values are converted to pixels with the context's display metrics.
            val snackbarMargin = ViewUtils.dpToPx(this@withNewMaterialLook.context.resources, 8)
            setMargins(snackbarMargin, snackbarMargin, snackbarMargin, snackbarMargin)
        }.let {
            // Assigning the params back makes the view use the new margins.
            layoutParams = it
        }
        background = this@withNewMaterialLook.context.getDrawable(DrawableIds.snackbarBackground)
        ViewCompat.setElevation(view, ViewUtils.dpToPx(this@withNewMaterialLook.context.resources, 6).toFloat())
    }
}
