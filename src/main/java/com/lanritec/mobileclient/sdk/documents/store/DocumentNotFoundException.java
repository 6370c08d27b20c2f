/*
 * A single shared DocumentError instance reporting that a requested document was not found, with
 * no cause.
 */
package com.lanritec.mobileclient.sdk.documents.store;

public final class DocumentNotFoundException extends DocumentError {

  public static final DocumentNotFoundException INSTANCE = new DocumentNotFoundException();

  private DocumentNotFoundException() {
    super("Document not found", null);
  }
}
