package com.lanritec.mobileclient.sdk.webview;

/**
 * Types of errors reported for a browser session.
 */
public enum BrowserSessionError {

    INSUFFICIENT_PERMISSIONS,

    INTERNAL_ERROR,

    MOBILE_AUTHSERVICE_DISABLED,

    NO_CONNECTION,

    PORTAL_ERROR,

    SECURE_CONNECTION,

    /**
     * Order of the values is kept as declared, so ordinal() depends on it.
     */
    SESSION_EXPIRED

}
