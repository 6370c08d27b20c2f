/*
 * Launches an Intent for result from a helper Activity and passes the outcome to a
 * CompletableDeferred held in the companion. Callers store the deferred with setDeferredResult
 * before starting this Activity, which reads the Intent to launch from the "intentForResult"
 * extra.
 */
package com.lanritec.mobileclient.sdk.activityresult

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.lanritec.mobileclient.sdk.log.Logger
import kotlinx.coroutines.CompletableDeferred

internal class ResultHandlingActivity : Activity() {
    companion object {
        /**
         * All instances share this field. A CompletableDeferred completes at most once, and finish
         * clears the field so a later result cannot complete a stale deferred.
         */
        private var deferredResult: CompletableDeferred<ActivityResult>? = null

        fun setDeferredResult(newValue: CompletableDeferred<ActivityResult>?) {
            deferredResult = newValue
        }
    }

    private var outputUri: Uri? = null

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        val intent = intent.getParcelableExtra<Intent>("intentForResult")
        if (intent != null) {
            outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
            // Launching only when savedInstanceState is null stops a recreated Activity from
            // starting the child a second time, while outputUri is still read again.
            if (savedInstanceState == null) startActivityForResult(intent, 1)
        } else {
            Logger.debug(
                "PermissionRequesterActivity",
                "Intent to launch for result not found"
            )
            deferredResult?.complete(ActivityResult(Activity.RESULT_CANCELED))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.debug(
            "PermissionRequesterActivity",
            "onActivityResult with deferredResult != null == ${deferredResult != null}"
        )
        deferredResult?.complete((ActivityResult(resultCode, data, outputUri)))
        finish()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
        deferredResult = null
    }
}
