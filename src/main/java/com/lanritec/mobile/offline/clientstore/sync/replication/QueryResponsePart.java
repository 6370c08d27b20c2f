/*
 * Represents a query object from the server by passing its JSON unchanged to the
 * FullSyncBaseCommand constructor, adding no fields or behaviour of its own.
 */
package com.lanritec.mobile.offline.clientstore.sync.replication;

import com.lanritec.mobile.offline.clientstore.batch.FullSyncBaseCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a query received from the server.
 */
public class QueryResponsePart extends FullSyncBaseCommand
{
  public QueryResponsePart(final JSONObject source) throws JSONException
  {
    // Any JSONException the superclass constructor raises reaches the caller unchanged.
    super(source);
  }
}
