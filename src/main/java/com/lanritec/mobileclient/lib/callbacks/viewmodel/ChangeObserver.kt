package com.lanritec.mobileclient.lib.callbacks.viewmodel

import androidx.lifecycle.Observer

/**
 * An [Observer] calling the specified callback whenever the observed value changes.
 */
internal class ChangeObserver<T>(private val callback: (T) -> Unit) : Observer<T> {
    /**
     * Forwards every emitted value to the callback unchanged, including repeated equal values.
     */
    override fun onChanged(value: T) {
        callback(value)
    }
}
