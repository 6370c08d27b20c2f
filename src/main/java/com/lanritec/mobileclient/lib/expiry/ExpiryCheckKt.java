/*
 * Decides whether a stored elapsed-realtime timestamp plus a duration is already past, and logs
 * the verdict and time left on each check with a non-null timestamp.
 */
package com.lanritec.mobileclient.lib.expiry;

import android.os.SystemClock;

import com.lanritec.mobileclient.sdk.log.Logger;

public final class ExpiryCheckKt {

    public static final boolean isExpired(Long timeElapsed, int expiryDurationMs, String tag) {
        return checkExpired(timeElapsed, expiryDurationMs, tag);
    }

    // timeElapsed is a SystemClock.elapsedRealtime() timestamp; null never expires.
    private static final boolean checkExpired(Long timeElapsed, int expiryDurationMs, String tag) {
        boolean expired;
        if (timeElapsed == null) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: timestamp 10000, duration 5000 and now 16000 give remaining -1000, so the check
        // reports expired; exactly zero remaining still counts as not expired.
        long remaining = (timeElapsed.longValue() + expiryDurationMs) - now;
        if (remaining < 0) {
            expired = true;
        } else {
            expired = false;
        }
        Logger.debug(tag, "Has expired: " + expired + " (time left: " + remaining + " ms)");
        return expired;
    }
}
