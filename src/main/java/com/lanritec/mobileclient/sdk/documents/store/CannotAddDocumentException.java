/*
 * A single shared DocumentError instance reporting that a document cannot be added, with no cause
 * attached.
 */
package com.lanritec.mobileclient.sdk.documents.store;

public final class CannotAddDocumentException extends DocumentError {

  public static final CannotAddDocumentException INSTANCE = new CannotAddDocumentException();

  private CannotAddDocumentException() {
    super("Cannot add document", null);
  }
}
