/*
 * Checked exception that carries either an HTTP error response or an I/O cause, so callers can
 * read the status code, a response header or the underlying IOException; a message-only instance
 * has neither.
 */
package com.lanritec.mobile.offline.clientstore.core;

import com.lanritec.mobile.offline.clientstore.net.HttpResponseException;

import java.io.IOException;

public class ClientStoreException extends Exception {

    private final HttpResponseException errorResponse;
    private final IOException ioException;

    public ClientStoreException(HttpResponseException response) {
        super(response);
        errorResponse = response;
        ioException = null;
    }

    /**
     * Keeps the cause as ioException only when it is an IOException; any other exception leaves
     * both fields null.
     */
    public ClientStoreException(Exception e) {
        super(e);
        if (e instanceof IOException) {
            ioException = (IOException) e;
        } else {
            ioException = null;
        }
        errorResponse = null;
    }

    public ClientStoreException(String message) {
        super(message);
        errorResponse = null;
        ioException = null;
    }

    /**
     * Looks up the given header on the error response, and returns null when there is no response.
     */
    public String resolveMessage(String headerKey) {
        return errorResponse != null ? errorResponse.getHeader(headerKey) : null;
    }

    /**
     * -1 means there is no HTTP response.
     */
    public int getStatusCode() {
        return errorResponse != null ? errorResponse.getStatusCode() : -1;
    }

    public IOException getIoException() {
        return ioException;
    }

    public boolean hasIoException() {
        return ioException != null;
    }
}
