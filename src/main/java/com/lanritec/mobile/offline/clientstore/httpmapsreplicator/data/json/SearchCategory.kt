/*
 * Parses a search category: required name, class and indexed columns; optional title, description
 * sources and mappings.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json

import org.json.JSONObject

class SearchCategory(json: JSONObject)
{
  val name : String = json.getString("name")
  val categoryClass : String = json.getString("categoryClass")
  val titleSource : String = json.optString("titleSource")
  val descriptionSource : String = json.optString("descriptionSource")
  val indexedColumns : List<String> = json.getJSONArray("indexedColumns").run{
    (0 until length()).map {
      (get(it) as String)
    }
  }
  /**
   * Null rather than an empty list when mapping is absent or not an array.
   */
  val mappings : List<ColumnMapping>? = json.optJSONArray("mapping")?.run {
    (0 until length()).map {
      ColumnMapping(get(it) as JSONObject)
    }
  }
}
