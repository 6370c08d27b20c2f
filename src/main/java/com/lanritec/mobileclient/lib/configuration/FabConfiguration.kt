/*
 * Holds one Boolean, centered, which defaults to true.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FabConfiguration(
    val centered: Boolean = true
)
