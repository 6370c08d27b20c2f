package com.lanritec.mobileclient.web.login

import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.transport.StoreFailureException
import com.lanritec.mobile.offline.clientstore.sync.SynchronizationInfo
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.login.BaseLoginFragment
import com.lanritec.mobileclient.lib.login.LoginState
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.R
import java.util.concurrent.CancellationException

class LoginFragment: BaseLoginFragment() {

    private fun handleSyncResult(result: Result<Unit>) {
        if(result.isSuccess) {
            setState(LoginState.Disabled)
            openMainWithPin()
        } else {
            // A failed Result always carries an exception here; the fallback only keeps the type
            // non-null.
            val exception = result.exceptionOrNull() ?: SyncProgressHandler.SyncException("Sync failed")
            Logger.error("LoginFragment", "Sync failed", exception)
            // The disabled error state is shown first; the error handler's completion then
            // re-enables the screen with the same message.
            setState(LoginState.DisabledErrorMessage(context?.getString(R.string.syncFailed)))
            PegaCoreHolder.pegaCore.errorHandler.handleError(exception) {
                setState(LoginState.ErrorMessage(context?.getString(R.string.syncFailed)))
            }
        }
    }

    private fun startSync() {
        setState(LoginState.Loading)
        // The handler must be listening before start() is called, otherwise a fast sync could
        // finish unobserved.
        SyncProgressHandler(progressBar).apply {
            waitForSync { handleSyncResult(it) }
        }
        ClientStoreManager.instance.start()
    }

    /**
     * Runs only after OIDC login. A ready store syncs directly; otherwise the last sync info
     * decides, and any state other than Success or Failure leaves the screen unchanged.
     */
    private fun beginLoginFlow() {
        if(ClientStoreManager.instance.isReady) {
            startSync()
            return
        }

        val syncInfo = ClientStoreManager.instance.syncState.value
        if(syncInfo is SynchronizationInfo.Success) {
            // checkSynchronization needs a context, so a detached fragment is reported as an error
            // instead of proceeding.
            val context = context ?: run {
                setState(LoginState.DisabledErrorMessage(getString(R.string.notAttachedMessage)))
                PegaCoreHolder.pegaCore.errorHandler.handleError(IllegalStateException("Fragment ${this} not attached to a context.")) {
                    setState(LoginState.ErrorMessage(getString(R.string.notAttachedMessage)))
                }
                return
            }
            // A false result is treated as the user declining the sync and reported as a
            // cancellation.
            if (ClientStoreManager.checkSynchronization(context, syncInfo)) {
                startSync()
            } else {
                setState(LoginState.DisabledErrorMessage(getString(R.string.cancelledMessage)))
                PegaCoreHolder.pegaCore.errorHandler.handleError(CancellationException("Operation cancelled by user")) {
                    setState(LoginState.ErrorMessage(getString(R.string.cancelledMessage)))
                }
            }
        }
        else if(syncInfo is SynchronizationInfo.Failure) {
            val syncFailureException = StoreFailureException("Synchronization info call failed: ${syncInfo.message}")
            // HTTP 403 gets a dedicated forbidden message; every other code uses the generic sync
            // failure text.
            val errorString = when(syncInfo.errorCode) {
                403 -> getString(R.string.forbiddenMessage)
                else -> getString(R.string.syncFailed)
            }
            setState(LoginState.DisabledErrorMessage(errorString))
            PegaCoreHolder.pegaCore.errorHandler.handleError(syncFailureException) {
                setState(LoginState.ErrorMessage(errorString))
            }
        }
    }

    override fun U0() {
        //We care about login submitting state only in conjunction with oidc login
        if (state == LoginState.Submitting) {
            val container = ContainerConfigManager.getContainerConfiguration()
            if (container.settings.oidcEnabled) {
                setState(LoginState.Loading)
            }
        }
        super.U0()
    }

    override fun onLoginSuccess() {
        val container = ContainerConfigManager.getContainerConfiguration()
        // With OIDC the store must sync before the main screen opens; otherwise the base success
        // path is used unchanged.
        if(container.settings.oidcEnabled) {
            beginLoginFlow()
        } else {
            super.onLoginSuccess()
        }
    }
}
