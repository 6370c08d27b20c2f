/*
 * Tracks whether the app is in the background by subscribing to background and foreground events
 * on the SDK event bus, keeping a flag and running registered callbacks on each transition. The
 * flag is set before the callbacks run, so a callback that calls isInBackground already sees the
 * new state. Only foreground listeners can be registered from outside the class.
 */
package com.lanritec.mobile.offline.clientstore.control.background

import com.lanritec.mobileclient.sdk.observers.BackgroundEvent
import com.lanritec.mobileclient.sdk.observers.ForegroundEvent
import com.lanritec.mobileclient.sdk.utils.EventBus

@Suppress("UNUSED", "UNUSED_PARAMETER")
class BackgroundObserver {
    private var inBackground = false
    private val backgroundListeners = mutableListOf<() -> Unit>()
    private val foregroundListeners = mutableListOf<() -> Unit>()

    init {
        EventBus.subscribe(BackgroundEvent::class.java, this::handleBackgroundEvent)
        EventBus.subscribe(ForegroundEvent::class.java, this::handleForegroundEvent)
    }

    private fun handleBackgroundEvent(event: BackgroundEvent) {
        inBackground = true
        backgroundListeners.forEach {
            it()
        }
    }

    private fun handleForegroundEvent(event: ForegroundEvent) {
        inBackground = false
        foregroundListeners.forEach {
            it()
        }
    }

    fun isInBackground() = inBackground

    fun addForegroundListener(listener: () -> Unit) {
        foregroundListeners.add(listener)
    }
}
