/*
 * ClientStoreException subtype that callers can catch on its own; the message is caller-supplied
 * and the cause optional.
 */
package com.lanritec.mobile.offline.clientstore.transport;

public class StoreFailureException extends ClientStoreException {

  public StoreFailureException(String str) {
    super(str);
  }

  public StoreFailureException(String str, Throwable cause) {
    super(str, cause);
  }
}
