/*
 * Contract for starting a sync run and reading its current state as a snapshot.
 */
package com.lanritec.mobile.offline.clientstore;

public interface ClientStoreRunner {

    SyncSnapshot getSnapshot();

    void start();
}
