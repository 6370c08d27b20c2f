/*
 * Callback contract for a sync run: started, failed, stopped, succeeded with a possibly partial
 * snapshot, and progress updates.
 */
package com.lanritec.mobile.offline.clientstore;

/**
 * Listener for data sync callbacks
 */

public interface ClientStoreListener {

    void onStarted();

    void onFailed();

    void onStopped();

    void onSucceeded(boolean successfulPartially, SyncSnapshot successSnapshot);

    void onProgress(double overallProgress, int phaseProgress);

}
