/*
 * Lists the kinds of synchronization failure. Their ordinals travel as plain integers in
 * ClientStoreException codes and snapshot error codes, so the declaration order is part of that
 * contract.
 */
package com.lanritec.mobile.offline.clientstore;

public enum ErrorCode {
    NONE,
    INTERNAL,
    NETWORK_FAILURE,
    SERVER_FAILURE,
    CLIENT_DB_FAILURE,
    CLIENT_PARSING_FAILURE,
    ALREADY_STARTED,
    NOT_CONFIGURED,
    AUTHENTICATION_FAILURE,
    ILLEGAL_ARGUMENTS,
    SESSION_EXPIRED,
    ITEM_NOT_FOUND,
    PROTOCOL_VERSION_TOO_HIGH,
    PROTOCOL_VERSION_TOO_LOW;

    private static ErrorCode[] CACHED_VALUES = null;

    /**
     * Maps an ordinal back to a name and falls back to NONE out of range: -1 and 14 both give
     * "NONE", while 7 gives "NOT_CONFIGURED". values() is cached on first use so it is not copied
     * on each call.
     */
    public static String fromOrdinal(int ordinal) {
        if (CACHED_VALUES == null) {
            CACHED_VALUES = values();
        }

        return (ordinal < 0 ?
                CACHED_VALUES[0] :
                ordinal >= CACHED_VALUES.length ?
                        CACHED_VALUES[0] :
                        CACHED_VALUES[ordinal]).toString();
    }
}
