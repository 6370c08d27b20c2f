package com.lanritec.mobileclient.lib.expiry

import android.os.SystemClock
import com.lanritec.mobileclient.lib.expiry.ExpiryCheckKt.isExpired
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.storage.PreferencesStore

/**
 * Inactivity timer that stores the moment the app was left and reports whether the timeout has
 * passed since then.
 *
 * @param timeoutMillis The timeout period the timer will last to
 * @param prefs The Preferences instance to use
 *
 */

internal class InactivityTimer(private val timeoutMillis: Int, private val prefs: PreferencesStore = PegaCoreHolder.pegaCore.preferences) {
    /**
     * Removing the start time means isExpired stops reporting expiry until start() is called
     * again.
     */
    fun cancel() {
        Logger.debug(TAG, "Timeout canceled.")
        prefs.remove(KEY_INACTIVITY_START_TIME)
    }

    fun start() {
        Logger.debug(TAG, "Timeout started.")
        // elapsedRealtime keeps counting during deep sleep but restarts at boot, so a value stored
        // before a reboot is compared against a new clock.
        prefs.putLong(KEY_INACTIVITY_START_TIME, SystemClock.elapsedRealtime())
    }

    /**
     * Re-reads the stored start on every access rather than caching it.
     */
    val isExpired: Boolean
        get() = isExpired(prefs.getLong(KEY_INACTIVITY_START_TIME), timeoutMillis, TAG)

    companion object {
        private const val TAG: String = "InactivityTimeout"
        private const val KEY_INACTIVITY_START_TIME = "KEY_INACTIVITY_START_TIME"
    }
}
