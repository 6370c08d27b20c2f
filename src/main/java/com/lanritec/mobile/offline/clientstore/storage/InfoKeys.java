/*
 * Enumerates info-record keys, each carrying the string used when it is stored; getKey returns
 * that string.
 */
package com.lanritec.mobile.offline.clientstore.storage;

public enum InfoKeys {

    INITIALIZATION_STATE("initializationState");

    private final String key;

    private InfoKeys(final String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }
}
