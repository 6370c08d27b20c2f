/*
 * Runs the scheduled synchronization inside a WorkManager worker, which may start in a fresh
 * process where the client store was never set up. In that case it first restores the SDK
 * configuration captured at scheduling time from the input data. It then starts the client store
 * manager and reports success.
 */
package com.lanritec.mobile.offline.clientstore.control.background

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobileclient.sdk.log.Logger

internal class BackgroundSynchronizationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        Logger.debug(TAG, "Starting background synchronization.")

        if (!ClientStoreManager.wasInitialized()) {
            Logger.debug(TAG, "ClientStore not initialized!")
            val workerInputData = WorkerInputData.create(inputData)
            workerInputData.applyConfiguration()
        }
        ClientStoreManager.getInstance().start()

        return Result.success()
    }

    companion object {
        private const val TAG = "BackgroundSynchronizationWorker"
    }
}
