package com.lanritec.mobileclient.sdk.webview;

/**
 * Callback for browser session errors.
 */
public interface BrowserSessionErrorListener {

    /**
     * Called when a browser session error occurs.
     *
     * @param error error type as provided in enum {@link BrowserSessionError}
     */
    void onError(BrowserSessionError error);
}
