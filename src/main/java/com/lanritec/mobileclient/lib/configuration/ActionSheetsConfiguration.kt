/*
 * Holds the action-sheets flag, on unless configuration turns it off.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ActionSheetsConfiguration(val enabled: Boolean = true)
