/*
 * Checked transport exception with four constructors; the message defaults to "Network problem"
 * when only a cause or nothing is given.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;

public class NetworkException extends ClientStoreException {

  public NetworkException(String str, Throwable cause) {
    super(str, cause);
  }

  public NetworkException(String str) {
    super(str);
  }

  public NetworkException(Throwable cause) {
    super("Network problem", cause);
  }

  public NetworkException() {
    super("Network problem");
  }
}
