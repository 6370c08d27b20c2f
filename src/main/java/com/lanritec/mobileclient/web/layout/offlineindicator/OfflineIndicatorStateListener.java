package com.lanritec.mobileclient.web.layout.offlineindicator;

/**
 * Interface definition for a callback to be invoked when offline indicator state is changed.
 */
public interface OfflineIndicatorStateListener {

    /**
     * Called when offline indicator state is changed.
     *
     * @param offlineIndicatorState New offline indicator state.
     */
    void onStateChanged(OfflineIndicatorState offlineIndicatorState);
}
