/*
 * Asks the user for the denied permissions through PermissionRequesterActivity and suspends until
 * that activity completes a shared deferred. The context is held weakly. If it has been collected,
 * request returns the original split without prompting.
 */
package com.lanritec.mobileclient.sdk.permissions

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred
import java.lang.ref.WeakReference

class PermissionRequest(context: Context, val denied: List<String>, val granted: List<String>) {
    private val contextRef = WeakReference(context)
    suspend fun requestWithActivity(context: Context): PermissionResult {
        val deferred = CompletableDeferred<PermissionResult>()
        // The deferred is registered before startActivity so the activity has a slot to complete
        // when results arrive.
        PermissionRequesterActivity.setPendingResult(deferred)

        val intent = Intent(context, PermissionRequesterActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // NEW_TASK lets a non-activity context, such as the application context, start the
            // activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("Permissions", denied.toTypedArray())
        }
        context.startActivity(intent)

        return deferred.await()
    }

    suspend fun request(): PermissionResult {
        val context = contextRef.get()
        val result = when (context != null) {
            true -> requestWithActivity(context)
            false -> PermissionResult(granted, denied)
        }

        return result
    }

}
