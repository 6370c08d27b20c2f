/*
 * Converts a skin Style into an OfflineIndicatorStyle by copying the font size, typeface,
 * background color and text color that the skin's extension properties resolve.
 */
package com.lanritec.mobileclient.web.layout.offlineindicator

import com.lanritec.mobileclient.sdk.skin.Style
import com.lanritec.mobileclient.sdk.skin.backgroundColorInt
import com.lanritec.mobileclient.sdk.skin.colorInt
import com.lanritec.mobileclient.sdk.skin.fontSizeSp
import com.lanritec.mobileclient.sdk.skin.typeface

fun Style.toOfflineIndicatorStyle() = OfflineIndicatorStyle(
        fontSize = fontSizeSp,
        typeface = typeface,
        backgroundColor = backgroundColorInt,
        textColor = colorInt
)
