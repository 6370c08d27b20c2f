/*
 * Table batch that also requires a ctip string, so construction throws JSONException if it is
 * absent.
 */
package com.lanritec.mobile.offline.clientstore.sync.replication

import com.lanritec.mobile.offline.clientstore.batch.TableBatch

import org.json.JSONObject

internal class CtipItem(json: JSONObject) : TableBatch(json) {

    val ctip = json.getString("ctip")

    companion object
}
