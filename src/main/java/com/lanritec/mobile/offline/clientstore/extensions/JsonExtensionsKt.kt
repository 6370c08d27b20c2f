/*
 * Reads optional long or string fields, giving null only when the key is absent.
 */
package com.lanritec.mobile.offline.clientstore.extensions

import org.json.JSONObject

internal fun JSONObject.getLongOrNull(name: String): Long? = if (has(name)) getLong(name) else null

internal fun JSONObject.getStringOrNull(name: String): String? = if (has(name)) getString(name) else null
