package com.lanritec.mobileclient.sdk.utils.color

/**
 * True when the argb color is perceived as light, see [ColorUtils.isLight].
 */
fun Int.isColorLight(): Boolean = ColorUtils.isLight(this)
