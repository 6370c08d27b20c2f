/*
 * Schedules a single network-constrained WorkManager job that runs background synchronization, and
 * cancels that job whenever the app returns to the foreground. Construction injects the
 * dependencies, registers the foreground listener and cancels any leftover job. Injection has to
 * come first because the init block uses the injected fields straight away.
 */
package com.lanritec.mobile.offline.clientstore.control.background

import android.net.ConnectivityManager
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.lanritec.mobile.offline.clientstore.ErrorCode
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import javax.inject.Inject

@Suppress("UNUSED", "UNUSED_VARIABLE", "UNUSED_PARAMETER")
class BackgroundSyncScheduler {
    @Inject lateinit var workManager: WorkManager
    @Inject lateinit var connectivityManager: ConnectivityManager
    @Inject lateinit var backgroundObserver: BackgroundObserver

    init {
        ClientStoreHolder.component.injectBackgroundTask(this)

        backgroundObserver.addForegroundListener {
            cancelSync()
        }

        // Cancelling here as well as on foreground drops a job still queued from an earlier
        // session.
        cancelSync()
    }

    private fun cancelSync() {
        workManager.cancelUniqueWork(BACKGROUND_SYNC_TAG)
    }

    private val isNetworkConnected: Boolean
        get() {
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo?.isConnected ?: false
        }

    fun scheduleSync() {
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val workerParams = WorkerInputData.fromSdkConfiguration().data
        val work = OneTimeWorkRequest.Builder(BackgroundSynchronizationWorker::class.java)
                .setConstraints(constraints)
                .setInputData(workerParams)
                .build()
        // REPLACE under one unique name keeps at most one pending sync, so a second scheduleSync
        // call discards the earlier request and the configuration it captured.
        workManager.enqueueUniqueWork(BACKGROUND_SYNC_TAG, ExistingWorkPolicy.REPLACE, work)
    }

    fun shouldDeferOnNetworkFailure(errorCode: ErrorCode): Boolean {
        // True only when all three conditions hold, for example NETWORK_FAILURE while disconnected
        // and backgrounded. A network failure in the foreground, or with a live connection,
        // returns false.
        return errorCode == ErrorCode.NETWORK_FAILURE && !isNetworkConnected && backgroundObserver.isInBackground()
    }

    companion object {
        private const val BACKGROUND_SYNC_TAG = "BackgroundSynchronizationWork"
    }
}
