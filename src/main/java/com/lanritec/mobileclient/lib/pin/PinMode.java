package com.lanritec.mobileclient.lib.pin;

/**
 * Selects how the user is asked to authenticate before using the app.
 */
public enum PinMode {
    /**
     * Do not prompt the user to enter a PIN
     */
    none,
    /**
     * Use the application-level PIN
     */
    app,
    /**
     * Use the application-level PIN with a biometrics option
     */
    appWithBiometrics,
    /**
     * Use the system authentication
     */
    system
}
