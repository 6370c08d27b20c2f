package com.lanritec.mobile.offline.clientstore.sync.replication;

import com.lanritec.mobileclient.sdk.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's response when it requests the creation of a table in the ClientStore.
 */
public class CreateTableResponsePart extends TableResponsePart
{
  /**
   * The name of the table to be created.
   */
  public final String tableName;

  /**
   * Column definitions.
   */
  public final JSONArray columns;

  /**
   * Index definitions.
   */
  public final JSONArray indices;

  /**
   * Reads out schema properties form the supplied object.
   *
   * @param source is the response part object as returned from the server
   * @throws JSONException if the expected properties do not exist on the input
   */
  public CreateTableResponsePart(final JSONObject source)
      throws JSONException
  {
    // getString and getJSONArray throw JSONException when the key is missing, so all three
    // properties are required.
    tableName = source.getString("name");
    columns = source.getJSONArray("columns");
    indices = source.getJSONArray("indices");
  }

  @Override
  public String toString()
  {
    StringBuilder o = new StringBuilder();
    o.append(super.toString());
    o.append(" table name: ");
    o.append(tableName);
    o.append(" columns: ");
    // Each column name is followed by a space; a malformed column entry is logged and skipped, so
    // toString always completes.
    JSONObject col;
    for (int i = 0; i < columns.length(); i++)
    {
      try
      {
        col = columns.getJSONObject(i);
        o.append(col.getString("name"));
        o.append(" ");
      }
      catch (JSONException e)
      {
        Logger.error("CreateTableResponsePart", "Invalid CreateTable response part format", e);
      }
    }
    return o.toString();
  }
}
