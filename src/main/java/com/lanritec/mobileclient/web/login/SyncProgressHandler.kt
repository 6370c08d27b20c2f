/*
 * Turns client store listener events into a single pending completion callback and forwards sync
 * progress to a ProgressBar. waitForSync stores the callback and registers the handler as a
 * listener. onSucceeded inspects the snapshot's last event, completes the callback with success or
 * a SyncException, then clears it and unregisters. onStarted, onFailed and onStopped do nothing.
 */
package com.lanritec.mobileclient.web.login

import android.widget.ProgressBar
import com.lanritec.mobile.offline.clientstore.ClientStoreListener
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService
import com.lanritec.mobile.offline.clientstore.SyncSnapshot

class SyncProgressHandler(
    private val progressBar: ProgressBar,
    private val managerService: ClientStoreManagerService = ClientStoreManager.getInstance().managerService
) : ClientStoreListener {

    class SyncException(msg : String) : Exception(msg)

    /**
     * Null while no wait is active. After the first terminal event it is invoked once and then
     * cleared.
     */
    private var pendingCallback: ((Result<Unit>) -> Unit)? = null

    override fun onStarted() {
    }

    override fun onFailed() {
    }

    override fun onStopped() {

    }

    /**
     * Only a SUCCEEDED, FAILED or STOPPED last event completes the wait; a null snapshot or any other event
     * keeps the listener registered.
     */
    override fun onSucceeded(synced: Boolean, syncStatus: SyncSnapshot?) {
        if(syncStatus?.lastEvent == ClientStoreManagerService.LastEvent.SUCCEEDED) {
            pendingCallback?.invoke(Result.success(Unit))
            clearPendingCallback()
        }
        if(syncStatus?.lastEvent == ClientStoreManagerService.LastEvent.FAILED) {
            // The FAILED snapshot's message becomes the SyncException message that LoginFragment
            // logs.
            pendingCallback?.invoke(Result.failure(SyncException(syncStatus.message)))
            clearPendingCallback()
        }
        if(syncStatus?.lastEvent == ClientStoreManagerService.LastEvent.STOPPED) {
            pendingCallback?.invoke(Result.failure(SyncException("Synchronization stopped")))
            clearPendingCallback()
        }
    }

    override fun onProgress(progress: Double, index: Int) {
        // post runs the update on the view's UI thread. The value is truncated, so 42.9 shows as
        // 42.
        progressBar.post { progressBar.progress = progress.toInt() }
    }

    /**
     * Calling this again before completion replaces the earlier callback, which is then never
     * invoked.
     */
    fun waitForSync(completionHandler: (Result<Unit>) -> Unit) {
        pendingCallback = completionHandler
        managerService.addListener(this)
    }

    /**
     * Unregistering here stops further events after completion, so one handler serves one sync.
     */
    private fun clearPendingCallback() {
        pendingCallback = null
        managerService.removeListener(this)
    }
}
