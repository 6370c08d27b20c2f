/*
 * Runs a browser round trip for an authentication session. On creation it opens the endpoint from
 * the launching intent in a browser. The redirect that comes back through onIntentReceived is
 * parsed and delivered to the session. AuthRedirectHandler tracks the round trip as a small state
 * machine, resumes the session at most once and then finishes the activity. If the user comes back
 * without a redirect, a delayed cancellation fails the session.
 */
package com.lanritec.mobileclient.sdk.exported

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.LifecycleOwner
import com.lanritec.mobileclient.sdk.browser.BrowserSelector
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession
import com.lanritec.mobileclient.sdk.oidc.OidcException
import com.lanritec.mobileclient.sdk.oidc.response.AuthorizationResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OIDCObserver(
    private val scope: CoroutineScope,
    private val authentication: AuthenticationSession
) : IntentObserver {

    /**
     * Assigned in onCreate, and both browser launching and finishing read it.
     */
    private lateinit var activity: ExportedActivity

    override fun shouldHandleIntent(intent: Intent): Boolean =
        intent.getBooleanExtra(KEY_HANDLE_AUTHENTICATION, false)

    override fun onResume(owner: LifecycleOwner) {
        authRedirectHandler.onResume()
    }

    override fun onIntentReceived(intent: Intent?) {
        scope.launch {
            // Marking the intent first cancels any pending delayed failure before the redirect is
            // handled.
            authRedirectHandler.onIntentReceived()

            val result = runCatching {
                val uri = intent?.data ?: Uri.EMPTY
                handleRedirectUri(uri)
            }

            // Only exceptions are forwarded here. The auth-code branch resumes by itself, and the
            // reset-password branch leaves the session waiting.
            result.exceptionOrNull()?.let {
                authRedirectHandler.resume(Result.failure(it))
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        val activity = owner as ExportedActivity
        this.activity = activity
        try {
            // A missing or relative URI throws ConfigurationException, which fails the session and
            // finishes the activity.
            val endpoint = activity.intent.data.parseAuthEndpoint()
            browserLauncher.open(endpoint)
        } catch (e: Exception) {
            authRedirectHandler.resume(Result.failure(e))
        }
    }

    private fun Uri?.parseAuthEndpoint(): Uri =
        this?.takeIf { it.isAbsolute }
            ?: throw OidcException.ConfigurationException("Incorrect oauth2 authorization endpoint")

    /**
     * Matches by substring on the whole URI text, and the first match wins. For example,
     * ?code=abc&state=xyz takes the auth-code branch even if "reset_password" also appears. The
     * branches that throw are turned into failures by the caller.
     */
    private fun handleRedirectUri(uri: Uri) = with(uri.toString()) {
        when {
            contains("code") && contains("state") -> handleAuthCode(uri)
            contains("reset_password") -> handleResetPassword(uri)
            contains("password_reset_successful=true") -> onPasswordResetSuccess()
            contains("password_reset_successful=false") -> throw CancellationException("Password reset cancelled")
            else -> throw OidcException.ConfigurationException("Unsupported uri: $uri")
        }
    }

    private fun handleAuthCode(uri: Uri) {
        // A parse error is wrapped in the Result instead of being thrown, so it still reaches
        // resume as a failure.
        authRedirectHandler.resume(runCatching { AuthorizationResponse.parseUri(uri) })
    }

    private fun handleResetPassword(uri: Uri) {
        val changePasswordUrl = uri.getQueryParameter("change_password_url")
            ?: throw OidcException.ConfigurationException("Unable to reset password, missing 'change_password_url' query param")
        Logger.debug("OIDCObserver", "Launching browser to change password")
        // No result is delivered here, so the session stays pending until the browser redirects
        // back again.
        browserLauncher.open(Uri.parse(changePasswordUrl))
    }

    private fun onPasswordResetSuccess() {
        throw OidcException.ParseException("Password has been reset")
    }

    private val authRedirectHandler = AuthRedirectHandler()
    private val browserLauncher = BrowserLauncher()

    /**
     * INIT moves to STARTED on the first resume. A later resume in STARTED or INTENT_RECEIVED
     * schedules the delayed failure and moves to CANCELLING. RESUMED is terminal.
     */
    private inner class AuthRedirectHandler {
        private var job: Job? = null
        private var state = AuthState.INIT

        // The one-second delay lets a redirect that arrives around the same resume cancel this job
        // through onIntentReceived.
        private fun failAuthenticationWithDelay() {
            job = scope.launch {
                delay(1000L)
                Logger.debug("OIDCObserver", "Resuming without finishing the auth request")
                resume(Result.failure(CancellationException("Cancelled by user")))
            }
        }

        private fun setState(newState: AuthState) {
            // Once the state is RESUMED, no further transition is applied.
            if (state != AuthState.RESUMED) state = newState
        }

        fun onIntentReceived() {
            setState(AuthState.INTENT_RECEIVED)
            // Only the most recently scheduled job is tracked, because each scheduling overwrites
            // job.
            job?.cancel()
        }

        fun onResume() {
            setState(
                when (state) {
                    // The first resume follows the browser launch in onCreate, so it only records
                    // the start.
                    AuthState.INIT -> AuthState.STARTED
                    AuthState.STARTED,
                    AuthState.INTENT_RECEIVED -> {
                        failAuthenticationWithDelay()
                        AuthState.CANCELLING
                    }
                    else -> state
                }
            )
        }

        fun resume(result: Result<AuthorizationResponse>) {
            // This guard stops a second delivery, so any result that arrives after the first is
            // ignored.
            if (state != AuthState.RESUMED) {
                result.getOrNull()?.let { authentication.resumeWithResponse(it) }
                result.exceptionOrNull()?.let { authentication.resumeWithException(it) }

                setState(AuthState.RESUMED)

                activity.finish()
            }
        }
    }

    private inner class BrowserLauncher {

        fun open(uri: Uri) {
            // Uses the activity's package manager, so it depends on onCreate having run.
            val selectedBrowser = BrowserSelector.selectBrowser(activity.packageManager)
            val packageName = selectedBrowser.packageName
            if (selectedBrowser.isCustomTabsSupported) {
                launchCustomTab(packageName, uri)
            } else {
                launchViewIntent(packageName, uri)
            }
        }

        private fun launchCustomTab(packageName: String, uri: Uri) {
            val customTabsIntent = CustomTabsIntent.Builder().build().intent.apply {
                setPackage(packageName)
                data = uri
            }
            activity.startActivity(customTabsIntent)
        }

        private fun launchViewIntent(packageName: String, uri: Uri) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setPackage(packageName)
                data = uri
                // NO_HISTORY keeps the browser activity off the back stack once the user leaves
                // it.
                addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }

            activity.startActivity(intent)
        }
    }

    companion object {

        /**
         * A boolean extra that ExportedActivity.launch sets to send an intent here.
         */
        const val KEY_HANDLE_AUTHENTICATION = "authentication_key"
    }

    private enum class AuthState {
        INIT, STARTED, CANCELLING, INTENT_RECEIVED, RESUMED
    }
}
