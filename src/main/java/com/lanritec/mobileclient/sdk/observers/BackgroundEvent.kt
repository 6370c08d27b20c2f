package com.lanritec.mobileclient.sdk.observers

/**
 * Dispatched on the EventBus when the process lifecycle stops, i.e. the app goes to the background.
 */
typealias BackgroundEvent = DefaultObserverA
