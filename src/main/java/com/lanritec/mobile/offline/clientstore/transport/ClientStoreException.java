/*
 * Base checked exception that the interrupted, failure, JSON and network exceptions here all
 * extend.
 */
package com.lanritec.mobile.offline.clientstore.transport;

public class ClientStoreException extends Exception {

  public ClientStoreException(String str) {
    super(str);
  }

  public ClientStoreException(String str, Throwable cause) {
    super(str, cause);
  }
}
