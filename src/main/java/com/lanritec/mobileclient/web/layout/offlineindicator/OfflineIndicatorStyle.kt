/*
 * Carries the optional font size, typeface and colors for the offline indicator, where null means
 * unset.
 */
package com.lanritec.mobileclient.web.layout.offlineindicator

import android.graphics.Typeface

data class OfflineIndicatorStyle(
        val fontSize: Float? = null,
        val typeface: Typeface? = null,
        val backgroundColor: Int? = null,
        val textColor: Int? = null)
