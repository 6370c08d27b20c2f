/*
 * Small view helpers that convert density-independent pixels to pixels and test whether a drawable
 * state set is enabled.
 */
package com.lanritec.mobileclient.sdk.utils

import android.content.res.Resources
import android.util.TypedValue

object ViewUtils {

    fun dpToPx(res: Resources, dp: Int): Int {
        // toInt truncates, so 1dp at density 1.5 gives 1.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            res.displayMetrics
        ).toInt()
    }

    fun isEnabledState(stateSet: IntArray): Boolean {
        return stateSet.contains(android.R.attr.state_enabled)
    }
}
