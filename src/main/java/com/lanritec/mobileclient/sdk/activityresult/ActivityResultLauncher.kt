package com.lanritec.mobileclient.sdk.activityresult

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred

/**
 * Singleton that runs an activity for its result from suspending code.
 */
object ActivityResultLauncher {

    // Starts ResultHandlingActivity with the wrapped intent and suspends until it completes the deferred result.
    suspend fun launchForResult(context: Context, intent: Intent): ActivityResult {
        // Only one deferred result is held at a time, so a second launch replaces the pending one.
        val deferredResult = CompletableDeferred<ActivityResult>()
        // The deferred is registered before the activity starts, so it is in place before the
        // helper activity can complete it.
        ResultHandlingActivity.setDeferredResult(deferredResult)
        val activityIntent = Intent(context, ResultHandlingActivity::class.java)
        // The caller's intent travels as an extra under "intentForResult"; the helper activity
        // must read it back under the same key.
        activityIntent.putExtra("intentForResult", intent)
        // FLAG_ACTIVITY_NO_ANIMATION makes the helper activity open without a
        // transition.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        context.startActivity(activityIntent)
        // Suspends until ResultHandlingActivity completes the deferred value.
        return deferredResult.await()
    }
}
