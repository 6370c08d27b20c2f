/*
 * Unchecked exception type with only the default constructor, so it carries no message or cause.
 */
package com.lanritec.mobile.offline.clientstore.core;

public class ClientStoreRuntimeException extends RuntimeException {
}
