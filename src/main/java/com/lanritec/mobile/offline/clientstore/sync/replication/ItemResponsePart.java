package com.lanritec.mobile.offline.clientstore.sync.replication;

import com.lanritec.mobile.offline.clientstore.batch.ItemCountBatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single data item from the stream received from the server.
 */
public class ItemResponsePart extends ItemCountBatch
{
  /**
   * All parsing is done by ItemCountBatch; JSONException from it reaches the caller.
   */
  public ItemResponsePart(final JSONObject recordInfo)
      throws JSONException
  {
    super(recordInfo);
  }
}
