package com.lanritec.mobile.offline.clientstore.sync.replication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error part in which the server asks the client to wait for a number of seconds.
 */
public class WaitResponsePart extends ErrorResponsePart
{
  /**
   * Read from server's response.
   */
  public final int expectedDelay;

  public WaitResponsePart(final JSONObject source)
      throws JSONException
  {
    // The delay arrives as a string, so a non-numeric value throws NumberFormatException, which is
    // not a JSONException.
    expectedDelay = Integer.parseInt(source.getString("expectedDelay"));
  }

  @Override
  public String toString()
  {
    return super.toString() + " Requested to wait " + expectedDelay + " seconds.";
  }
}
