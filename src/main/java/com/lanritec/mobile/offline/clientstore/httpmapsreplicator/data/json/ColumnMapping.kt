/*
 * Parses a column mapping: target column, ordered source names, optional separator.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json

import com.lanritec.mobile.offline.clientstore.extensions.getStringOrNull
import org.json.JSONObject

class ColumnMapping(json: JSONObject)
{
  val column : String = json.getString("column")
  /**
   * Non-string array elements make the cast throw ClassCastException.
   */
  val sources : List<String> = json.getJSONArray("sources").run {
    (0 until length()).map {
      (get(it) as String)
    }
  }
  val separator : String? = json.getStringOrNull("separator")
}
