/*
 * Invocation that also carries a method name and a call identifier.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

class MethodCall(
        clazz: String,
        data: List<Any?>,
        val callId: Long,
        val method: String
) : Invocation(clazz, data)
