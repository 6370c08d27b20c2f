package com.lanritec.mobile.offline.clientstore.sync.replication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error part carrying the message read from the {@code errorMessage} property.
 */
public class ErrorMessageResponsePart extends ErrorResponsePart
{
  /**
   * Read from server's response.
   */
  public final String errorMessage;

  public ErrorMessageResponsePart(JSONObject source)
      throws JSONException
  {
    // getString throws when the key is missing, so the "[No message]" fallback covers only a null
    // that the library returns.
    final String errorMessage = source.getString("errorMessage");
    this.errorMessage = errorMessage == null ? "[No message]" : errorMessage;
  }
}
