/*
 * ClientStoreException subtype with no default message: both constructors take one, with or
 * without a cause.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;

public class JsonException extends ClientStoreException {

  public JsonException(String str, Throwable cause) {
    super(str, cause);
  }

  public JsonException(String str) {
    super(str);
  }
}
