/*
 * Parses a replication table response part: name, module and source tables, plus raw JSON.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.json

import com.lanritec.mobile.offline.clientstore.sync.replication.TableResponsePart
import org.json.JSONObject

class ReplicationTable(json: JSONObject) : TableResponsePart()
{
  /**
   * Holds the input reference itself; later changes to that object are visible.
   */
  val sourceJson = json

  val name : String = json.getString("name")
  val module : Module = Module(json.getJSONObject("module"))
  val sourceTables : List<SearchCategory> = json.getJSONArray("sourceTables").run{
    (0 until length()).map {
      SearchCategory(get(it) as JSONObject)
    }
  }
}
