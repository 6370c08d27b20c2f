/*
 * Parses column definitions and options in array order; both arrays are required.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json

import org.json.JSONObject

class TableSchema(json: JSONObject)
{
  val columns : List<ColumnDefinition> = json.getJSONArray("columns").run {
    (0 until length()).map {
      // Each element must be a JSON object, or the cast throws.
      ColumnDefinition(get(it) as JSONObject)
    }
  }
  val options : List<TableOption> = json.getJSONArray("options").run {
    (0 until length()).map {
      TableOption(get(it) as JSONObject)
    }
  }
}
