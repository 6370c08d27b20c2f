/*
 * After a successful login without anonymous access, this fragment checks that the offline client
 * store may synchronize, runs a sync and opens the main screen with a PIN once it succeeds.
 * beginLoginFlow decides whether to sync. startSync registers a SyncProgressHandler before
 * starting the store, and handleSyncResult reacts to the outcome. Every error path first sets a
 * DisabledErrorMessage state and then passes the error to handleError. Its completion switches the
 * inherited state to ErrorMessage. onResume turns Submitting into Loading while a non-anonymous
 * login is under way.
 */
package com.lanritec.mobileclient.web.login

import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.transport.StoreFailureException
import com.lanritec.mobile.offline.clientstore.sync.SynchronizationInfo
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.login.LoginFragment as BaseLoginFragment
import com.lanritec.mobileclient.lib.login.LoginState
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.R
import java.util.concurrent.CancellationException
import splitties.init.appCtx

class LoginFragment: BaseLoginFragment() {

    /**
     * On success the state becomes Disabled before the main screen opens. On failure a missing
     * exception is replaced by a SyncException, so logging and handleError always receive a
     * Throwable.
     */
    private fun handleSyncResult(result: Result<Unit>) {
        if(result.isSuccess) {
            state = LoginState.Disabled
            openMainWithPin()
        } else {
            val exception = result.exceptionOrNull() ?: SyncProgressHandler.SyncException("Sync failed")
            Logger.error("LoginFragment", "Sync failed", exception)
            state = LoginState.DisabledErrorMessage(context?.getString(R.string.syncFailed))
            handleError(exception) {
                state = LoginState.ErrorMessage(context?.getString(R.string.syncFailed))
            }
        }
    }

    /**
     * The handler is registered with waitForSync before start() is called, so events that the
     * store emits once it starts already reach it; each sync gets a fresh handler.
     */
    private fun startSync() {
        state = LoginState.Loading
        SyncProgressHandler(progressBar).apply {
            waitForSync { handleSyncResult(it) }
        }
        ClientStoreManager.getInstance().start()
    }

    /**
     * If the store is already ready, the sync starts at once. Otherwise the synchronization info
     * decides: Success asks checkSynchronization, and Failure maps its code to a message. Any
     * other SynchronizationInfo leaves the state untouched.
     */
    private fun beginLoginFlow() {
        if(ClientStoreManager.getInstance().isReady()) {
            startSync()
            return
        }

        val syncInfo = ClientStoreManager.getInstance().syncState.obtainSynchronizationInformation()
        if(syncInfo is SynchronizationInfo.Success) {
            // Without an attached context the fragment cannot show the check, so the message comes
            // from appCtx and the flow stops with an IllegalStateException.
            val context = context ?: run {
                state = LoginState.DisabledErrorMessage(appCtx.getString(R.string.notAttachedMessage))
                handleError(IllegalStateException("Fragment ${this} not attached to a context.")) {
                    state = LoginState.ErrorMessage(appCtx.getString(R.string.notAttachedMessage))
                }
                return
            }
            // A false result is treated as cancellation by the user and reported as a
            // CancellationException.
            if (ClientStoreManager.checkSynchronization(context, syncInfo)) {
                startSync()
            } else {
                state = LoginState.DisabledErrorMessage(getString(R.string.cancelledMessage))
                handleError(CancellationException("Operation cancelled by user")) {
                    state = LoginState.ErrorMessage(getString(R.string.cancelledMessage))
                }
            }
        }
        else if(syncInfo is SynchronizationInfo.Failure) {
            val syncFailureException = StoreFailureException("Synchronization info call failed: ${syncInfo.message}")
            // Code 403 shows forbiddenMessage; any other code, for example 500, shows the generic
            // syncFailed text.
            val errorString = when(syncInfo.code) {
                403 -> appCtx.getString(R.string.forbiddenMessage)
                else -> appCtx.getString(R.string.syncFailed)
            }
            state = LoginState.DisabledErrorMessage(errorString)
            handleError(syncFailureException) {
                state = LoginState.ErrorMessage(errorString)
            }
        }
    }

    /**
     * Hands the error to the session's result handler, which confirms it and then runs the
     * completion; without a handler the completion runs at once.
     */
    private fun handleError(error: Throwable, completion: (Boolean) -> Unit) {
        val session = PegaCoreHolder.pegaCore.getOidcSession()
        session.resultHandler?.onError(session, error, completion) ?: completion(true)
    }

    /**
     * The state is changed before super.onResume, so the base class already sees Loading rather
     * than Submitting.
     */
    override fun onResume() {
        //We care about login submitting state only in conjunction with oidc login
        if (state == LoginState.Submitting) {
            val container = ContainerConfigManager.getContainerConfiguration()
            if (!container.authentication.anonymousAccess) {
                state = LoginState.Loading
            }
        }
        super.onResume()
    }

    /**
     * Anonymous access skips the offline sync and falls back to the base login handling.
     */
    override fun onLoginSuccess() {
        val container = ContainerConfigManager.getContainerConfiguration()
        if(!container.authentication.anonymousAccess) {
            beginLoginFlow()
        } else {
            super.onLoginSuccess()
        }
    }
}
