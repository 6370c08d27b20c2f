/*
 * Optional component hooks. Every member has a default, so implementers override only what they
 * need, and components count as enabled unless overridden.
 */
package com.lanritec.mobileclient.sdk.components

import android.view.View
import com.lanritec.mobileclient.sdk.skin.SkinConfig

internal interface ComponentLifecycle {
    val isEnabled: Boolean
        get() = true

    fun applySkin(skin: SkinConfig) {}

    fun onLayout(view: View, left: Int, top: Int) {}

    fun onViewAttached(view: View) {}
}
