/*
 * Checked exception that carries an integer code along with its message; callers in this package
 * pass ErrorCode ordinals, which ErrorCode.fromOrdinal turns back into names.
 */
package com.lanritec.mobile.offline.clientstore;

public class ClientStoreException extends java.lang.Exception {
    private final int code;

    public int getCode() {
        return this.code;
    }

    public ClientStoreException(int code, String format) {
        super(format);
        this.code = code;
    }

    public ClientStoreException(int code, String format, Throwable cause) {
        super(format, cause);
        this.code = code;
    }
}
