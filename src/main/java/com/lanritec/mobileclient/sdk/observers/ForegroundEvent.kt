package com.lanritec.mobileclient.sdk.observers

/**
 * Dispatched on the EventBus when the process lifecycle starts, i.e. the app comes to the foreground.
 */
typealias ForegroundEvent = DefaultObserverB
