/*
 * Runs OIDC sign-in, token refresh and logout, each as a task launched on a background coroutine
 * scope. Every task goes through executeTask, which runs a success or error branch and then the
 * caller's completion handler. The authenticated state is kept in memory, seeded from the token
 * store at construction and changed by those branches. While sign-in runs, its task is stored so
 * that a result arriving from outside can be handed to it. Listeners are told of each outcome, and
 * an optional result handler can veto a logout.
 */
package com.lanritec.mobileclient.sdk.oidc

import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.notifications.PushSessionListener
import com.lanritec.mobileclient.sdk.oidc.response.AuthorizationResponse
import com.lanritec.mobileclient.sdk.oidc.task.AuthTokenManager
import com.lanritec.mobileclient.sdk.oidc.task.AuthenticationTask
import com.lanritec.mobileclient.sdk.oidc.task.SessionTask
import com.lanritec.mobileclient.sdk.oidc.task.SessionTaskWatchdog
import com.lanritec.mobileclient.sdk.oidc.task.TaskFactory
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AuthenticationSession {

    private enum class State { UNAUTHENTICATED, AUTHENTICATED }

    val cacheFileNames: Set<String> = hashSetOf("log_store.db")
    val isAuthenticated: Boolean
        get() = (state == State.AUTHENTICATED)

    lateinit var configuration: OidcConfig
    var resultHandler: AuthResultCallback? = null
    var loggedOut: Boolean = false

    /**
     * Starts UNAUTHENTICATED; only the init block and the success branch of authenticate set
     * AUTHENTICATED, and clearSession resets it.
     */
    private var state: State = State.UNAUTHENTICATED

    /**
     * Holds the running sign-in task from its launch until either of its branches clears it; null
     * otherwise.
     */
    private var continuation: AuthenticationTask? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its other jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Starts with a push session listener already registered; being a hash set, adding the same
     * listener twice keeps one entry.
     */
    private val listeners: MutableSet<AuthenticationListener> = hashSetOf(PushSessionListener())
    private val taskFactory by lazy { TaskFactory(this) }
    val watchdog: SessionTaskWatchdog = SessionTaskWatchdog()

    init {
        // The presence of a stored OIDC token alone decides the starting state; its validity is
        // not checked here.
        if (AuthTokenManager.INSTANCE.getOidcToken() != null) {
            state = State.AUTHENTICATED
        }
    }

    private fun clearSession(clearTokenStore: Boolean) {
        // With false, as authenticate and logout pass while loggedOut is true, stored tokens are
        // kept and only the in-memory state drops to UNAUTHENTICATED.
        if (clearTokenStore) {
            AuthTokenManager.INSTANCE.clear()
        }
        state = State.UNAUTHENTICATED
    }

    private fun resumeWith(result: Result<AuthorizationResponse?>) {
        // With no stored task, as before authenticate starts or after it finishes, an error is
        // logged instead of passing on the result.
        continuation?.resume(result) ?: Logger.error(
            TAG, "Cannot resume session with result: $result"
        )
    }

    fun resumeWithException(exception: Throwable) {
        resumeWith(Result.failure(exception))
    }

    fun resumeWithResponse(oidcResponse: AuthorizationResponse) {
        resumeWith(Result.success(oidcResponse))
    }

    // Asks the result handler whether to go on; without a handler the answer is yes.
    internal suspend fun confirmFailure(error: Throwable?): Boolean = suspendCoroutine {
        // Read once, so the handler that is asked is the one whose callback resumes; the coroutine
        // stays suspended until that callback runs.
        val handler = resultHandler
        if (handler != null) {
            handler.onError(
                this,
                error,
                { confirmed ->
                    it.resume(confirmed)
                }
            )
        } else {
            it.resume(true)
        }
    }

    fun addListener(listener: AuthenticationListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AuthenticationListener) {
        listeners.remove(listener)
    }

    internal suspend fun executeTask(
        task: SessionTask,
        completionHandler: CompletionHandler,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // runCatching turns any throw, cancellation included, into a failure, so exactly one
        // branch runs; each calls its own callback first, then the completion handler with null on
        // success or the error.
        val taskExecutionResult = runCatching { task.refreshSession() }
        taskExecutionResult.onSuccess {
            onSuccess()
            completionHandler.invoke(null)
        }
        taskExecutionResult.onFailure {
            onError(it)
            completionHandler.invoke(it)
        }
    }

    fun authenticate(
        completionHandler: CompletionHandler
    ) {

        Logger.debug(TAG, "Authentication started")
        scope.launch {
            val task = taskFactory.createAuthenticationTask()
            // Stored before the task runs, so results passed to resumeWithResponse or
            // resumeWithException while it waits reach it.
            continuation = task
            // Both branches clear the stored task; on success the state becomes AUTHENTICATED and
            // listeners are told, while on failure stored tokens are cleared only if loggedOut is
            // false.
            executeTask(task,
                completionHandler = completionHandler,
                onSuccess = {
                    Logger.info(TAG, "Authenticated successfully")
                    continuation = null
                    state = State.AUTHENTICATED
                    listeners.toTypedArray().forEach { it.onAuthenticated(this@AuthenticationSession) }
                },
                onError = {
                    Logger.error(TAG, "Authentication failed: ${it.message}")
                    continuation = null
                    clearSession(!loggedOut)
                }
            )
        }
    }

    fun getAccessToken(): String? {
        return AuthTokenManager.INSTANCE.getAccessToken()
    }

    fun getAuthorizationHeader(): String? {
        // For a stored token abc the result is Bearer abc; with no token it is null.
        return getAccessToken()?.let { "Bearer $it" }
    }

    fun logout(
        error: Throwable? = null,
        completionHandler: CompletionHandler = {}
    ) {
        Logger.debug(TAG, "Logging out" + (error?.let { ", cause: ${it.message}" } ?: ""))
        scope.launch {
            // A result handler that answers false stops the logout completely: listeners are not
            // told and the session stays as it is.
            val canLogout = confirmFailure(error)
            if (canLogout) {
                // Loops over a copy, so a listener may add or remove listeners inside the
                // callback; every onLogout runs before the logout task starts and before any token
                // is cleared.
                listeners.toTypedArray().forEach { authenticationListener ->
                    authenticationListener.onLogout(this@AuthenticationSession)
                }
                val task = taskFactory.createLogoutTask()
                // Success and failure of the logout task end the same way, handing the original
                // cause, possibly null, to onFailure.
                executeTask(task,
                    completionHandler = completionHandler,
                    onSuccess = {
                        Logger.info(TAG, "Logged out successfully")
                        executeOnFailureAndCancelJob(error)
                    },
                    onError = {
                        Logger.error(TAG, "Logout failed", it)
                        executeOnFailureAndCancelJob(error)
                    }
                )
            }
        }
    }

    /**
     * Cancels only the scope's running jobs; the scope stays usable for later authenticate,
     * refresh or logout calls.
     */
    private fun executeOnFailureAndCancelJob(error: Throwable?) {
        clearSession(!loggedOut)
        listeners.toTypedArray().forEach { it.onFailure(this, error) }
        // Runs inside the logout coroutine, which this also marks cancelled; executeTask still
        // calls the completion handler afterwards because that is an ordinary call.
        scope.coroutineContext.cancelChildren()
    }

    fun refresh(completionHandler: CompletionHandler) {
        Logger.debug(TAG, "Access token refresh requested")
        scope.launch {
            val task = taskFactory.createRefreshTokenTask()
            // A failed refresh always wipes the token store, whatever loggedOut holds, and then
            // tells listeners through onRefreshFailed.
            executeTask(task,
                completionHandler = completionHandler,
                onSuccess = { Logger.info(TAG, "Access token refreshed successfully") },
                onError = {
                    Logger.info(TAG, "Access token refreshing failed")
                    clearSession(true)
                    listeners.toTypedArray().forEach { it.onRefreshFailed(this@AuthenticationSession) }
                })
        }
    }

    fun getSessionInfo(): UserInfo {
        val userInfo = AuthTokenManager.INSTANCE.getUserInfo()
        // Falls back to an empty UserInfo when the token store holds none.
        return userInfo?.userInfo ?: UserInfo()
    }

    companion object {
        private const val TAG = "AuthenticationSession"
    }

}
