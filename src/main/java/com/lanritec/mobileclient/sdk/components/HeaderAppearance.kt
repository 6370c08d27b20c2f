/*
 * Maps appearance strings to header states.
 */
package com.lanritec.mobileclient.sdk.components

import androidx.annotation.VisibleForTesting

enum class HeaderAppearance(private val value: String) {
    DEFAULT("visible"),
    DIMMED("dimmed"),
    UNEXPANDED("hidden"),
    ;

    @VisibleForTesting
    companion object {
        /**
         * Only "dimmed" and "hidden" are matched. Any other string, including "visible", gives
         * DEFAULT.
         */
        fun fromValue(appearance: String) = when (appearance) {
            DIMMED.value -> DIMMED
            UNEXPANDED.value -> UNEXPANDED
            else -> DEFAULT
        }
    }
}
