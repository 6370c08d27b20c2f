/*
 * Android view for the size confirmation: it shows a yes/no dialog on the main thread and suspends
 * until the user taps a button. It returns that choice to the presenter it owns.
 */
package com.lanritec.mobile.offline.clientstore.sync

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.lanritec.mobile.offline.clientstore.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SynchronizationSizeDialog(val context: Context) : SynchronizationSizeDialogPresenter.SizeDialogView {
    private val presenter = SynchronizationSizeDialogPresenter(this)

    override suspend fun showDialogAndWait(size: String): Boolean =
        withContext(Dispatchers.Main) {
            // The coroutine resumes only from a button click, so setCancelable(false) stops back
            // or outside taps from dismissing the dialog and leaving the coroutine suspended
            // forever.
            suspendCoroutine { cont ->
                AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.string_sync_size_alert_message, size))
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        cont.resume(true)
                    }
                    .setNegativeButton(android.R.string.no) { _, _ ->
                        cont.resume(false)
                    }
                    .setCancelable(false)
                    .show()
            }
        }

    fun isSyncAllowed(syncInfo: SynchronizationInfo.Success) = presenter.isFirstSynchronizationAllowed(syncInfo)
}
