/*
 * Checked store exception whose message is always "Interrupted", whether or not a cause is
 * attached.
 */
package com.lanritec.mobile.offline.clientstore.transport;

public class InterruptedStoreException extends ClientStoreException {

  public InterruptedStoreException(Throwable cause) {
    super("Interrupted", cause);
  }

  public InterruptedStoreException() {
    super("Interrupted");
  }
}
