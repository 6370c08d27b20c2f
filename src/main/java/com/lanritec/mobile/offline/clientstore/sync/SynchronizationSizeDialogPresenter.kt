/*
 * Decides whether the first synchronization may proceed, asking the view for confirmation only
 * when the server enables download estimation and reports a size.
 */
package com.lanritec.mobile.offline.clientstore.sync

import com.lanritec.mobileclient.sdk.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class SynchronizationSizeDialogPresenter(private val view: SizeDialogView) {

    // Sizes are shown in megabytes; anything below 0.1 MB is shown as 0.1
    fun formatSize(size: Long): String {
        return when {
            // 0.1 MB is 104857.6 bytes. Below 4 MB one decimal is kept (2097152 gives 2.0), and
            // from 4 MB up whole megabytes are shown (5242880 gives 5), using the default locale's
            // decimal separator.
            size < 104857.6 -> String.format("%.1f", 0.1)
            size < 4194304L -> String.format("%.1f", size / 1048576.0)
            else -> String.format("%.0f", size / 1048576.0)
        }
    }

    /**
     * runBlocking holds the calling thread until the dialog is answered. Without an enabled
     * estimate and a size, it returns true and shows no dialog.
     */
    fun isFirstSynchronizationAllowed(syncSize: SynchronizationInfo.Success): Boolean = runBlocking(Dispatchers.Default) {
        Logger.debug("SynchronizationSizeDialogPresenter", "Synchronization size response: $syncSize")
        if (syncSize.isOfflineDownloadEstimationEnabled && syncSize.offlineDownloadSize != null) {
            val formattedSize = formatSize(syncSize.offlineDownloadSize)
            val userAnsweredYes = view.showDialogAndWait(formattedSize)
            Logger.debug("SynchronizationSizeDialogPresenter", "User agreement for synchronization download granted: $userAnsweredYes")
            userAnsweredYes
        } else {
            true
        }
    }

    interface SizeDialogView {
        suspend fun showDialogAndWait(message: String): Boolean
    }

    companion object
}
