package com.lanritec.mobileclient.lib.expiry

import android.os.Handler
import android.os.SystemClock
import com.lanritec.mobileclient.lib.expiry.ExpiryCheckKt.isExpired
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.storage.PreferencesStore

/**
 * Timer measuring how long the session has lasted since the stored login time and calling the
 * callback once the timeout has elapsed.
 *
 * @param timeoutMillis The timeout period the timer will last to
 * @param prefs The Preferences instance to use
 * @param callback The callback to be called after the timer elapsed
 */

internal class LoginTimer(private val timeoutMillis: Int, private val prefs: PreferencesStore = PegaCoreHolder.pegaCore.preferences, private val callback: () -> Unit) {
    /**
     * Handler() binds to the current thread's Looper, so this timer must be created on a thread
     * that has one.
     */
    private val handler: Handler = Handler()
    private var pendingCallback: Runnable? = null

    private fun computeRemainingMillis(now: Long): Long {
        val loginTime = prefs.getLong(KEY_LOGIN_TIME)

        var remainingMillis = timeoutMillis.toLong()

        // The first schedule after clear() records now as the login time and waits the full
        // timeout.
        if (loginTime == null) {
            prefs.putLong(KEY_LOGIN_TIME, now)
        } else {
            // E.g. a 600000 ms timeout with a login 200000 ms ago leaves 400000 ms; an overdue
            // login gives a negative delay, which fires as soon as possible.
            remainingMillis -= now - loginTime
        }

        return remainingMillis
    }

    fun clear() {
        cancelPending()
        prefs.remove(KEY_LOGIN_TIME)
    }

    val isExpired: Boolean
        get() = isExpired(prefs.getLong(KEY_LOGIN_TIME), timeoutMillis, TAG)

    fun schedule() {
        // Removes any earlier callback so repeated schedule() calls never fire twice.
        pendingCallback?.let { handler.removeCallbacks(it) }

        val now = SystemClock.elapsedRealtime()
        val remainingMillis = computeRemainingMillis(now)

        Logger.debug(TAG, "Timeout started. Set for $remainingMillis ms")

        val timeoutCallback: Runnable = object : Runnable {
            override fun run() {
                Logger.debug(TAG, "Login Timeout has passed.")
                callback.invoke()
            }
        }

        handler.postDelayed(timeoutCallback, remainingMillis)
        pendingCallback = timeoutCallback
    }

    fun cancelPending() {
        pendingCallback?.let { handler.removeCallbacks(it) }
        pendingCallback = null
    }

    companion object {
        private const val TAG: String = "LoginTimeout"
        private const val KEY_LOGIN_TIME: String = "KEY_LOGIN_TIME"
    }
}
