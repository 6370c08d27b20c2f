/*
 * Chooses the response processor for a sync: when softTx is true it builds a
 * SoftTransactionResponseProcessor, and otherwise the base ResponseProcessor, passing the same
 * three collaborators to either one.
 */
package com.lanritec.mobile.offline.clientstore.control.response

import com.lanritec.mobile.offline.clientstore.control.SynchronizationConfig
import com.lanritec.mobile.offline.clientstore.control.bundling.SoftTransactionResponseProcessor
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressTracker

class ResponseProcessorFactory {
    fun createProcessor(
        processListener: StatusTracker, progressTracker:
        ProgressTracker,
        syncConfiguration: SynchronizationConfig, softTx: Boolean
    ): ResponseProcessor {
        return if (softTx) {
            SoftTransactionResponseProcessor(processListener, progressTracker, syncConfiguration)
        } else {
            ResponseProcessor(processListener, progressTracker, syncConfiguration)
        }
    }
}
