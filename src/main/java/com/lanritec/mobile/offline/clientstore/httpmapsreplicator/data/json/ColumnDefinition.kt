/*
 * Reads one column entry from JSON; a missing name throws, and a missing isUnindexed means false.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json

import org.json.JSONObject

class ColumnDefinition(json: JSONObject)
{
  val name: String = json.getString("name")
  val unindexed: Boolean = json.optBoolean("isUnindexed", false)
}
