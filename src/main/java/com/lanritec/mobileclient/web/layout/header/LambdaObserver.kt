/*
 * Adapts a Kotlin lambda to a lifecycle Observer, passing each emitted value straight to it.
 */
package com.lanritec.mobileclient.web.layout.header

import androidx.lifecycle.Observer

internal class LambdaObserver<T>(private val callback: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        callback(value)
    }
}
