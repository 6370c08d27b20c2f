/*
 * Holds an action's metadata and data maps with three flags, serializing each map to a JSON string
 * anew on every read.
 */
package com.lanritec.mobile.offline.clientstore.model

import org.json.JSONObject

data class Action(private val metadata : Map<String, Any?>, private val data: Map<String, Any?>, val isLax: Boolean, val isNegligible: Boolean, val isSilent: Boolean) {

    val metadataJson: String
        get() = JSONObject(metadata).toString()

    val dataJson: String
        get() = JSONObject(data).toString()
}
