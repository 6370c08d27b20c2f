/*
 * Parses a module name plus its arguments object as a nested TableSchema.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json

import org.json.JSONObject

class Module(json: JSONObject)
{
  val name : String = json.getString("name")
  val arguments : TableSchema = TableSchema(json.getJSONObject("arguments"))
}
