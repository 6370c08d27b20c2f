package com.lanritec.mobileclient.sdk.plugin.bridge

import com.lanritec.mobileclient.sdk.js.ErrorEvent
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.js.Resolver

/**
 * Settles the JavaScript promise identified by callId on the given bridge, failing it on reject
 * and fulfilling it on resolve.
 */
internal class BridgeCallback(private val bridge: JsBridge, private val callId: Long) : Resolver {
    private fun deliver(success: Boolean, result: JavaScriptValue) {
        bridge.settlePromise(callId, success, result)
    }
    override fun reject(error: ErrorEvent) {
        return deliver(false, error.toJsValue())
    }
    override fun resolve(data: JavaScriptValue) {
        return deliver(true, data)
    }
}
