/*
 * Lets coroutines suspend until session work goes idle; setting busyIndicator to IDLE resumes and
 * clears every queued waiter.
 */
package com.lanritec.mobileclient.sdk.oidc.task

import kotlin.coroutines.resume
import kotlin.properties.Delegates

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class SessionTaskWatchdog {

    private val waiters: MutableList<CancellableContinuation<Unit>> = ArrayList()

    enum class BusyIndicator {
        AUTHENTICATING, REFRESHING, IDLE
    }

    internal var busyIndicator: BusyIndicator by Delegates.observable(BusyIndicator.IDLE) {
        _, _, new ->
        if (new == BusyIndicator.IDLE) {
            waiters.forEach { it.resume(Unit) }
            waiters.clear()
        }
    }

    /**
     * Does not check the current state, so a caller waits for the next assignment of IDLE even
     * when the watchdog is already idle.
     */
    suspend fun awaitIdle() = suspendCancellableCoroutine<Unit> { waiters += it }
}
