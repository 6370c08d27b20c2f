/*
 * Parses a name/value option pair; either key missing throws JSONException.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json

import org.json.JSONObject

class TableOption(json: JSONObject)
{
  val name : String = json.getString("name")
  val value : String = json.getString("value")
}
