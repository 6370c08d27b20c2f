/*
 * Table response part whose whole JSON object is handed to ReplicationTable for parsing at
 * construction.
 */
package com.lanritec.mobile.offline.clientstore.sync.replication

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json.ReplicationTable

import org.json.JSONObject

internal class ReplicatorItem(jsonObject: JSONObject) : TableResponsePart() {
    val data = ReplicationTable(jsonObject)

    companion object
}
