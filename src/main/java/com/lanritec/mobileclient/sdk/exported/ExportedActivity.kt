/*
 * Entry activity that hands its launching intent to the first observer able to handle it. The
 * chosen observer is registered on the lifecycle so it receives this activity's callbacks, and
 * later intents reach it through onNewIntent. Coroutines run in a main scope that lives and dies
 * with the activity.
 */
package com.lanritec.mobileclient.sdk.exported

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

class ExportedActivity : AppCompatActivity() {

    private val scope = MainScope()

    private var observer: IntentObserver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.debug("ExportedActivity", "Started by intent: $intent")

        val observers = listOf(
            OIDCObserver(scope, PegaCoreHolder.pegaCore.getOidcSession()),
            OpenUrlObserver()
        )
        // Order matters: OIDCObserver is asked first, so an intent that has the authentication
        // extra and also an open-url authority goes to it.
        val intentObserver = observers.firstOrNull { it.shouldHandleIntent(intent) }

        // If no observer takes the intent, the activity closes at once and observer stays null, so
        // a later intent only logs a warning.
        if (intentObserver == null) {
            finish()
        } else {
            lifecycle.addObserver(intentObserver)
        }

        observer = intentObserver
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here also drops pending coroutines, such as a delayed authentication failure.
        scope.cancel()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val currentObserver = observer
        if (currentObserver != null) {
            currentObserver.onIntentReceived(intent)
        } else {
            Logger.warning("ExportedActivity", "No observer registered to handle intent")
        }
    }

    companion object LAUNCHER {
        fun launch(context: Context, data: Uri) {
            val intent = Intent(context, ExportedActivity::class.java).apply {
                // NEW_TASK allows the activity to start from a context that is not an activity.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                // This extra makes OIDCObserver claim the intent, and OIDCObserver reads the data
                // URI as the authorization endpoint.
                putExtra(OIDCObserver.KEY_HANDLE_AUTHENTICATION, true)
                setData(data)
            }
            ContextCompat.startActivity(context, intent, null)
        }
    }
}
