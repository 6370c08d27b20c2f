/*
 * A read-only property delegate that returns the held value until it is garbage collected, then
 * null.
 */
package com.lanritec.mobileclient.sdk.utils

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

class WeakReferenceDelegate<T>(value: T) {
    private var weakReference = WeakReference(value)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = weakReference.get()
}
