/*
 * Table response part naming a table to truncate; a missing tableName throws JSONException at
 * construction.
 */
package com.lanritec.mobile.offline.clientstore.sync.replication

import org.json.JSONObject

internal class TruncateTableOperation(jsonObject: JSONObject) : TableResponsePart() {

    val tableName: String = jsonObject.getString("tableName")

    override fun toString(): String {
        return "TruncateTable $tableName"
    }


    companion object
}
