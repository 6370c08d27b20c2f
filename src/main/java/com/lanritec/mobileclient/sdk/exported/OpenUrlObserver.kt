/*
 * Handles deep links whose URI authority names a supported open action. If the app is attached,
 * the URI is dispatched on the event bus. Otherwise the app is launched and the action is left as
 * a sticky event. The activity finishes right after handling.
 */
package com.lanritec.mobileclient.sdk.exported

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.sdk.webview.OpenUrlAction
import splitties.init.appCtx

class OpenUrlObserver : IntentObserver {

    private lateinit var activity: ExportedActivity

    override fun shouldHandleIntent(intent: Intent): Boolean =
        SUPPORTED_ACTIONS.any { action ->
            intent.data?.authority?.equals(action, ignoreCase = true) == true
        }

    override fun onCreate(owner: LifecycleOwner) {
        activity = (owner as ExportedActivity).also {
            // The activity finishes even when there is no data and nothing is posted.
            handleOpenUrl(it.intent?.data)
            it.finish()
        }
    }

    private fun handleOpenUrl(uri: Uri?) {
        if (uri == null) return
        Logger.debug("OpenUrlObserver", "Post open url action: $uri")
        if (PegaCoreHolder.pegaCore.isAttached()) {
            EventBus.dispatch(OpenUrlAction(uri))
        } else {
            appCtx.startActivity(appCtx.packageManager.getLaunchIntentForPackage(appCtx.packageName))
            // The app is not ready yet, so the action is kept sticky until it is picked up
            EventBus.postSticky(OpenUrlAction(uri))
        }
    }

    companion object {
        private val SUPPORTED_ACTIONS = setOf("openAssignment", "openCase", "openHarness")
    }
}
