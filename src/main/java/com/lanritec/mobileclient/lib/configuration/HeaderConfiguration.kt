/*
 * Holds one header flag, hidden, which defaults to true.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeaderConfiguration(
        val hidden: Boolean = true
) {
}
