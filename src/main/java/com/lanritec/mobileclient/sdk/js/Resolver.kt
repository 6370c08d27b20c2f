package com.lanritec.mobileclient.sdk.js

/**
 * Hands a result back to JavaScript once resolve or reject has been called.
 */
interface Resolver {

    /**
     * A rejection carries an ErrorEvent, not a raw exception.
     */
    fun reject(errorEvent: ErrorEvent)

    /**
     * Called without a value, the promise resolves with undefined.
     */
    fun resolve(value: JavaScriptValue = JavaScriptValue.undefinedValue())
}
