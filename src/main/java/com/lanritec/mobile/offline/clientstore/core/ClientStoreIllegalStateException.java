/*
 * Unchecked exception type with only the default constructor.
 */
package com.lanritec.mobile.offline.clientstore.core;

public class ClientStoreIllegalStateException extends RuntimeException {
}
