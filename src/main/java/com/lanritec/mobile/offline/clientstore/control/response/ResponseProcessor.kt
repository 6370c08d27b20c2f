/*
 * Consumes a server response as a stream of parsed parts read from the context's chunk reader, and
 * acts on each part according to its type: storage changes, status updates and item counting.
 * processResponse drives the loop, processResponsePart applies one part, and startReplication
 * stores a snapshot of the transfer state and moves the status tracker to REPLICATING when a part
 * announcing a count arrives. The TransferInfo in the context is shared across all parts: count
 * parts set expectedItemNumber and data parts raise currentItemNumber. Once the stream ends, the
 * two counters are compared, and the response is either finalized through the soft transaction or
 * failed. Subclasses may override the reporting and finalization hooks.
 */
package com.lanritec.mobile.offline.clientstore.control.response

import com.lanritec.mobile.offline.clientstore.InitializationState
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.batch.FullSyncBaseCommand
import com.lanritec.mobile.offline.clientstore.batch.ItemCountBatch
import com.lanritec.mobile.offline.clientstore.control.ClientStoreSettings
import com.lanritec.mobile.offline.clientstore.control.Status
import com.lanritec.mobile.offline.clientstore.control.SynchronizationConfig
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressPhase
import com.lanritec.mobile.offline.clientstore.control.progress.ProgressTracker
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.CustomTableMetadata
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo
import com.lanritec.mobile.offline.clientstore.response.ResponsePartParser
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage
import com.lanritec.mobile.offline.clientstore.storage.dao.StoreRegistry
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore
import com.lanritec.mobile.offline.clientstore.sync.replication.CreateTableResponsePart
import com.lanritec.mobile.offline.clientstore.sync.replication.CtipItem
import com.lanritec.mobile.offline.clientstore.sync.replication.ErrorMessageResponsePart
import com.lanritec.mobile.offline.clientstore.sync.replication.ErrorResponsePart
import com.lanritec.mobile.offline.clientstore.sync.replication.FileSyncProcessor
import com.lanritec.mobile.offline.clientstore.sync.replication.QueuedOperation
import com.lanritec.mobile.offline.clientstore.sync.replication.RecordBatchApplier
import com.lanritec.mobile.offline.clientstore.sync.replication.ReplicatorItem
import com.lanritec.mobile.offline.clientstore.sync.replication.ResponsePart
import com.lanritec.mobile.offline.clientstore.sync.replication.TruncateTableOperation
import com.lanritec.mobile.offline.clientstore.sync.replication.UnknownErrorResponsePart
import com.lanritec.mobile.offline.clientstore.sync.replication.WaitResponsePart
import com.lanritec.mobile.offline.clientstore.transport.InterruptedStoreException
import com.lanritec.mobile.offline.clientstore.transport.StoreFailureException
import com.lanritec.mobile.offline.clientstore.transport.http.NetworkException
import com.lanritec.mobileclient.sdk.log.Logger
import javax.inject.Inject

/**
 * Implements a processing logic for incoming Server responses.
 *
 * Checks the status for each response packet, and takes actions depending on that.
 */
open class ResponseProcessor(
    private val processListener: StatusTracker,
    protected val progressTracker: ProgressTracker,
    private val syncConfiguration: SynchronizationConfig
) {

    @Inject
    lateinit var storageService: ClientStorage

    @Inject
    lateinit var storeRegistry: StoreRegistry

    @Inject
    lateinit var preferences: SettingsStore

    init {
        // Injection runs during construction, so the lateinit storage, registry and settings
        // fields are set before any other method can use them; reading one that the component left
        // unset throws UninitializedPropertyAccessException.
        ClientStoreHolder.component.injectResultHandler(this)
    }

    /**
     * Method ensures that queue is empty.
     *
     * @return true, if successful
     */
    private fun ensureQueueEmpty(): Boolean {
        val result = storageService.isQueueEmpty(false)
        // Never returns false: a non-empty queue ends in QueueNotEmptyException, which aborts
        // processResponse before the count part is applied.
        if (!result) {
            Logger.info(LOG_TAG, "Queue is not empty. Restarting synchronization.")
            throw QueueNotEmptyException("Queue is not empty")
        }
        return result
    }

    /**
     * Applies action for the each response packet from Server.
     *
     * @param response    response object
     * @param processContext processing context
     */
    private fun processResponsePart(response: ResponsePart, processContext: ProcessContext) {
        // Chunk bookkeeping happens only when storage reports a pending batch and the part is an
        // error kind; with batchSize 0, numberOfRequestChunks is left unchanged.
        val pending = storageService.batchSize
        if (pending > 0 && response is ErrorResponsePart) {
            if (response is WaitResponsePart) {
                // Each wait answer raises the stored chunk counter by one (2 becomes 3), and the
                // new value is reported together with the forwardable action count and the pending
                // size; any other error kind resets the counter to 0.
                preferences.numberOfRequestChunks = preferences.numberOfRequestChunks + 1
                progressTracker.reportResponseProgress(
                    storageService.countForwardableActions(), preferences.numberOfRequestChunks,
                    pending
                )
            } else {
                preferences.numberOfRequestChunks = 0
            }
        }
        // The type checks run in this order, so a part matching several types is handled only by
        // the first branch that matches.
        if (response is UnknownErrorResponsePart) {
            // An unknown server error undoes forwarding, drops the soft transaction and sets the
            // status back to PREPARING; if it is the last part, processResponse then resets the
            // listener.
            storageService.unforwardActions()
            storageService.rejectSoftTransaction()
            processListener.setStatus(Status.PREPARING)
        } else if (response is ErrorMessageResponsePart) {
            val errMsg = "Server failure occurred: " + response.errorMessage
            throw StoreFailureException(errMsg)
        } else if (response is WaitResponsePart) {
            // On a wait answer, forwarded actions are deleted, the soft transaction is dropped,
            // and the delay is multiplied by 1000 for the timestamp (30 gives 30000).
            storageService.deleteForwardedActions()
            storageService.rejectSoftTransaction()
            processListener.setTimestamp(response.expectedDelay.toLong() * 1000)
        } else if (response is FullSyncBaseCommand) {
            // A full sync rebuilds storage first and records the expected part count in expectedItemNumber
            // so the loop can later compare it against currentItemNumber.
            storageService.createTemporaryTables()
            processContext.syncInfo.expectedItemNumber = response.numberOfItems
            processContext.syncInfo.smartStamp = response.smartStamp
            processContext.syncInfo.isFullSync = true
            // Called only after the fields above are set, because startReplication copies them
            // into the stored status.
            startReplication(processContext)
        } else if (response is ItemCountBatch) {
            // A count batch clears isFullSync, so the smartStamp already held in the context is
            // what startReplication copies.
            processContext.syncInfo.isFullSync = false
            processContext.syncInfo.expectedItemNumber = response.numberOfItems
            startReplication(processContext)
        } else if (response is QueuedOperation) {
            val fileSyncProcessor = FileSyncProcessor()
            // A false result means the chunk stream broke mid-part; the counter is bumped only
            // after success so currentItemNumber never counts a broken part.
            if (!fileSyncProcessor.syncItem(
                    processContext.syncInfo, response, processContext.chunkReader, storageService,
                    processContext.syncInfo.currentItemNumber
                )
            ) {
                throw NetworkException("Communication broken.")
            }
            processContext.syncInfo.incrementCurrentItemNumber()
        } else if (response is CtipItem) {
            // The table metadata is saved before the records are applied, so it stays stored even
            // when applyRecords fails.
            val metadata = CustomTableMetadata(response.tableName, response.ctip)
            storeRegistry.customTableMetadataStore.save(metadata)

            val batchApplier = RecordBatchApplier()
            // As with queued parts, a false result ends the response with a NetworkException, and
            // currentItemNumber is not raised.
            if (!batchApplier.applyRecords(
                    response, processContext.chunkReader, storageService,
                    processContext.syncInfo.currentItemNumber, processContext.syncInfo.isFullSync
                )
            ) {
                throw NetworkException("Communication broken.")
            }
            processContext.syncInfo.incrementCurrentItemNumber()
        } else if (response is CreateTableResponsePart) {
            // Here the counter is bumped before the change, so the new value is passed to
            // createPendingTable.
            processContext.syncInfo.incrementCurrentItemNumber()
            storageService.createPendingTable(
                response.tableName, response.columns, response.indices,
                processContext.syncInfo.currentItemNumber
            )
        } else if (response is ReplicatorItem) {
            // Replicator and truncate parts are also counted before the storage call, so a call
            // that throws still leaves the part counted.
            processContext.syncInfo.incrementCurrentItemNumber()
            storageService.insertSearchConfiguration(response.data)
        } else if (response is TruncateTableOperation) {
            processContext.syncInfo.incrementCurrentItemNumber()
            storageService.truncateTable(response.tableName, processContext.syncInfo.isFullSync)
        }
    }

    /**
     * Starts replication in next iteration.
     *
     * @param processContext processing context
     */
    private fun startReplication(processContext: ProcessContext) {
        // Forwarded actions are deleted before the new transfer state is stored.
        storageService.deleteForwardedActions()

        // The shared settings are enabled for a full sync and disabled for an incremental one.
        ClientStoreSettings.getInstance().setEnabled(processContext.syncInfo.isFullSync)
        processContext.syncInfo.apply {
            // A new TransferInfo receives each field, so the object saved as syncStatus is
            // separate from the context's instance, which keeps counting parts.
            val info = TransferInfo()
            info.smartStamp = smartStamp
            info.currentItemNumber = currentItemNumber
            info.expectedItemNumber = expectedItemNumber
            info.isFullSync = isFullSync
            info.synchronizationId = synchronizationId
            info.synchronizationTimestamp = synchronizationTimestamp


            storageService.setSyncComplete(processContext.syncInfo.isFullSync)

            storageService.syncStatus = info
        }
        // REPLICATING is the status processResponse checks after the loop before it compares the
        // counters.
        processListener.setStatus(Status.REPLICATING)
    }

    /**
     * Reports that the incoming response has started to be processed.
     */
    protected open fun reportResponseReceived() {
        // Open hook, called at most once per response, when the first part is not a wait answer.
        progressTracker.setPhase(ProgressPhase.RESPONSE_INCOMING)
    }

    /**
     * Processes the response from Sync Server.
     *
     * @param processContext processing context
     */
    fun processResponse(processContext: ProcessContext) {
        val transferInfo = processContext.syncInfo
        // isReported makes sure the response-received phase is set at most once, and never for a
        // leading wait part.
        var isReported = false
        var packetCounter = 0

        var response: ResponsePart? = null
        // The loop ends when the reader closes, including the close done on interruption below, or
        // when the parser returns null.
        while (!processContext.chunkReader.isClosed) {
            // An interruption seen before a read throws; an interruption seen after parsing
            // instead closes the reader, so that part is skipped and the loop ends.
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedStoreException()
            }
            val responsePart = ResponsePartParser.readResponsePart(
                processContext.chunkReader,
                syncConfiguration.maxRetries
            )
            // Null before any part means an empty response and fails; null after at least one part
            // is the normal end of the stream.
            if (responsePart == null) {
                if (packetCounter == 0) {
                    throw StoreFailureException("Server returned empty response.")
                }
                break
            }

            if (!isReported) {
                // A first part that is a wait answer leaves the phase unchanged but still marks
                // reporting as done, so no later part reports it.
                if (responsePart !is WaitResponsePart) {
                    reportResponseReceived()
                }
                isReported = true
            }

            packetCounter++
            Logger.debug(LOG_TAG, "Processing response part #$packetCounter: $responsePart")
            // Count parts are accepted only with an empty local queue; ensureQueueEmpty throws
            // otherwise, before the part changes any storage.
            if (responsePart is ItemCountBatch || responsePart is FullSyncBaseCommand) {
                ensureQueueEmpty()
            }
            // Here the reader is closed and the part is not applied, yet the part still becomes
            // the last response below, so the final checks see it.
            if (Thread.currentThread().isInterrupted) {
                processContext.chunkReader.close()
            } else {
                processResponsePart(responsePart, processContext)
            }
            // Progress is reported only while a count is known and not yet exceeded, e.g.
            // expectedItemNumber 10 with currentItemNumber 0 to 10.
            if (transferInfo.expectedItemNumber > 0 && transferInfo.currentItemNumber <= transferInfo.expectedItemNumber) {
                reportProgress(processContext)
            }
            // Holds the last part read, which alone decides how the response finishes.
            response = responsePart
        }

        /*
         * Finish according to the last processed response part: a server-side
         * error resets the listener, a wait response ends without further checks,
         * otherwise the number of received parts is validated while replicating.
         */
        if (response is UnknownErrorResponsePart) {
            processListener.reset()
        } else if (response !is WaitResponsePart
            && processListener.getStatus() === Status.REPLICATING
        ) {
            // Equal counts mean every announced part was applied; expected 10 with current 10
            // finalizes.
            if (transferInfo.currentItemNumber == transferInfo.expectedItemNumber) {
                finalizeResponse(processContext)
            } else if (transferInfo.currentItemNumber < transferInfo.expectedItemNumber) {
                val logString = "Expected to get: %d response parts and got: %d"
                Logger.error(
                    LOG_TAG,
                    String.format(
                        logString, transferInfo.expectedItemNumber,
                        transferInfo.currentItemNumber
                    )
                )
                throw NetworkException("Communication broken.")
            } else if (transferInfo.currentItemNumber > transferInfo.expectedItemNumber) {
                val logString = "Expected to get: %d response parts and got: %d"
                Logger.error(
                    LOG_TAG,
                    String.format(
                        logString, transferInfo.expectedItemNumber,
                        transferInfo.currentItemNumber
                    )
                )
                throw StoreFailureException("Server returned inconsistent response.")
            }
        }
    }

    /**
     * Finalizes the synchronization after all response parts were applied.
     *
     * @param processContext processing context
     */
    protected open fun finalizeResponse(processContext: ProcessContext) {
        // The soft transaction is applied before storage is marked READY, so READY is never set if
        // applying throws.
        processListener.setStatus(Status.FINALIZING)
        progressTracker.setPhase(ProgressPhase.RESPONSE_CONSUMED)
        storageService.applySoftTransaction()
        Logger.info(LOG_TAG, "Finished applying soft transactions.")
        progressTracker.report(100.0)
        storageService.setInitializationState(InitializationState.READY)
        processListener.reset()
    }

    /** Reports progress of replicate and sync.  */
    protected open fun reportProgress(processContext: ProcessContext) {
        // Passes the expected count first, then the current count; processResponse calls this only
        // while the current count does not exceed the expected one.
        progressTracker.reportRequestProgress(
            processContext.syncInfo.expectedItemNumber, processContext
                .syncInfo.currentItemNumber
        )
    }

    companion object {
        private const val LOG_TAG: String = "ResponseProcessor"
    }
}
