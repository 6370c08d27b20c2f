/*
 * Invocation that also names a property on its class.
 */
package com.lanritec.mobileclient.sdk.plugin.bridge

class PropertyAccess(
        clazz: String,
        data: List<Any?>,
        val property: String
) : Invocation(clazz, data)
