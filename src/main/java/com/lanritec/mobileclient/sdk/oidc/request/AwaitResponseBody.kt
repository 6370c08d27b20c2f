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

/**
 * Reads the whole body of this response as text; a response without a body reads as "".
 */
internal fun Response.bodyString(): String =
    AwaitResponseBody(Ref.ObjectRef<Response>().also { it.element = this }).invokeSuspend() ?: ""
