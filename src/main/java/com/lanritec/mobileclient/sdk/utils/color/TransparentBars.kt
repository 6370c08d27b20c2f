/*
 * Switches a window's status and navigation bars to transparent and later restores the colors
 * saved at that moment. The saved colors are file-level state shared by all windows.
 */
package com.lanritec.mobileclient.sdk.utils.color

import android.graphics.Color
import android.view.Window

private var savedStatusBarColor: Int = -1
private var savedNavigationBarColor: Int = -1

fun Window.toggleTransparentBars(transparentBars: Boolean) {
    if (transparentBars) {
        savedStatusBarColor = statusBarColor
        savedNavigationBarColor = navigationBarColor

        statusBarColor = Color.TRANSPARENT
        navigationBarColor = Color.TRANSPARENT
    } else {
        // -1 is the initial value, so a restore before any save leaves both bars unchanged.
        if (savedNavigationBarColor == -1) {
            return
        }
        statusBarColor = savedStatusBarColor
        navigationBarColor = savedNavigationBarColor
    }
}
