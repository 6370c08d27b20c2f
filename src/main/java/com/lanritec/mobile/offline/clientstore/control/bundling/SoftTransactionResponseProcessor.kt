/*
 * Adapts the response processor for content staged as a soft transaction. Progress is reported as
 * upload progress from the expected and current item counts in the sync info. The
 * response-received notification is left empty, and finalization applies the staged soft
 * transaction to storage.
 */
package com.lanritec.mobile.offline.clientstore.control.bundling

import com.lanritec.mobile.offline.clientstore.control.SynchronizationConfig
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressTracker
import com.lanritec.mobile.offline.clientstore.control.response.ProcessContext
import com.lanritec.mobile.offline.clientstore.control.response.QueueNotEmptyException
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessor
import com.lanritec.mobile.offline.clientstore.control.response.StatusTracker
import com.lanritec.mobile.offline.clientstore.storage.StorageException
import com.lanritec.mobileclient.sdk.log.Logger

internal class SoftTransactionResponseProcessor(processListener: StatusTracker, progressTracker: ProgressTracker, syncConfiguration: SynchronizationConfig) :
        ResponseProcessor(processListener, progressTracker, syncConfiguration) {

    override fun reportProgress(processContext: ProcessContext) {
        progressTracker.reportUploadProgress(processContext.syncInfo.expectedItemNumber, processContext.syncInfo.currentItemNumber)
    }

    /**
     * Left empty, so this processing path sends no response-received notice.
     */
    override fun reportResponseReceived() {
    }

    @Throws(QueueNotEmptyException::class, StorageException::class)
    override fun finalizeResponse(processContext: ProcessContext) {
        // Staged changes are applied only once the whole response has been processed; on failure,
        // BundleLoader calls rejectSoftTransaction instead.
        storageService.applySoftTransaction()

        Logger.info("ResponseProcessor", "Finished applying soft transactions.")
    }
}
