package com.lanritec.mobileclient.sdk.oidc.task

import com.lanritec.mobileclient.sdk.oidc.AuthenticationSession

/**
 * Provides a way for session initialization with required set of dependant tasks.
 *
 * @param session client-side logged in/out state for which the factory is built
 */
internal class TaskFactory(private val session: AuthenticationSession) {

    /**
     * Creates a task depending on [AuthenticationSession.isLoggedOut].
     *
     * @return [AnonymousAuthenticationTask] in case it is logged out, otherwise
     * [BrowserAuthenticationTask] with inspection of handler (callback) parameters.
     *
     * @see AuthenticationSession.isLoggedOut
     */
    fun createAuthenticationTask(): AuthenticationTask =
            if (session.loggedOut) AnonymousAuthenticationTask(true)
            else BrowserAuthenticationTask { claims, completion ->
                session.resultHandler
                        ?.onSuccess(session, claims, completion)
                        ?: completion(true)
            }

    /**
     * Creates [LogoutTask].
     *
     * @return new instance of [LogoutTask].
     *
     * @see LogoutTask
     */
    fun createLogoutTask() = LogoutTask()

    /**
     * Creates [AnonymousAuthenticationTask] for anonymous mode.
     *
     * @return new instance of [AnonymousAuthenticationTask].
     * @throws IllegalStateException in case it is not logged out.
     *
     * @see AnonymousAuthenticationTask
     * @see AuthenticationSession.isLoggedOut
     */
    fun createReauthTask(): AnonymousAuthenticationTask = if (session.loggedOut)
        /**
         * The false argument differs from the true one passed in createAuthenticationTask; its meaning is
         * inside AnonymousAuthenticationTask.
         */
        AnonymousAuthenticationTask(false)
    else throw IllegalStateException("Re-authentication configured only for anonymous access")

    /**
     * Creates a task depending on [AuthenticationSession.isLoggedOut].
     *
     * @return [AnonymousRefreshTokenTask] in case it is logged out, otherwise
     * [RefreshTokenTask].
     *
     * @see AnonymousRefreshTokenTask
     * @see RefreshTokenTask
     * @see AuthenticationSession.isLoggedOut
     */
    fun createRefreshTokenTask(): RefreshTokenTask = if (session.loggedOut)
        /**
         * The factory passes itself, giving the task access to the other creators such as
         * createReauthTask.
         */
        AnonymousRefreshTokenTask(this)
    else RefreshTokenTask()
}
