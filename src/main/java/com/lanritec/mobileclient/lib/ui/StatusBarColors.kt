/*
 * Colors the window's status bar and picks light or dark status bar icons to match.
 * setDefaultStatusBarColors uses the theme's colors with shade factor 0.8.
 */
package com.lanritec.mobileclient.lib.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.Window
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import com.lanritec.mobileclient.lib.ColorRes
import com.lanritec.mobileclient.sdk.utils.color.ColorUtils

fun Activity.setDefaultStatusBarColors() {
    window.setStatusBarColors(
        ResourcesCompat.getColor(resources, ColorRes.statusBarColor, theme),
        0.8f,
        ResourcesCompat.getColor(resources, ColorRes.statusBarIconColor, theme)
    )
}

fun Window.setStatusBarColors(
    @ColorInt color: Int,
    factor: Float = 1f,
    @ColorInt iconColor: Int? = null,
    @ColorInt navigationBarColor: Int? = null
) {
    // The navigation bar color changes only when a value is passed.
    navigationBarColor?.let { this.navigationBarColor = it }
    statusBarColor = ColorUtils.shade(
        color,
        factor
    )
    // Without an explicit icon color, icons are black on a light bar color and white on a dark
    // one.
    toggleStatusBarTextColor(
        iconColor
            ?: if (ColorUtils.isLight(
                    color
                )
            ) 0xff000000.toInt() else 0xffffffff.toInt()
    )
}

fun Window.toggleStatusBarTextColor(@ColorInt color: Int) {
    // A dark icon color sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which asks for dark icons; e.g. a
    // white bar gives black icons and sets the flag. The assignment replaces every other
    // visibility flag, keeping only the two layout flags.
    @SuppressLint("InlinedApi") decorView.systemUiVisibility = if (!ColorUtils.isLight(color)) {
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    } else {
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
