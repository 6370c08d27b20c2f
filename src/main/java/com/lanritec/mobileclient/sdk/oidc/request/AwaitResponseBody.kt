package com.lanritec.mobileclient.sdk.oidc.request

import g.e0
import kotlin.jvm.internal.Ref

// Reads the body of the awaited response as a string.
internal class AwaitResponseBody(private val responseRef: Ref.ObjectRef<*>) {
    /**
     * Throws if responseRef.element is not an e0; yields null when a() returns null.
     */
    fun invokeSuspend(): String? {
        return (responseRef.element as e0).a()?.w()
    }
}
