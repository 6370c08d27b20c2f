package com.lanritec.mobileclient.sdk.oidc.request

import okhttp3.Response
import kotlin.jvm.internal.Ref

// Reads the body of the awaited response as a string.
internal class AwaitResponseBody(private val responseRef: Ref.ObjectRef<*>) {
    /**
     * Throws if responseRef.element is not a Response; yields null when it has no body.
     */
    fun invokeSuspend(): String? {
        return (responseRef.element as Response).body?.string()
    }
}
