/*
 * Uploads the file entries held in client storage through an injected FileUploader. One
 * ServiceConfig instance is the run state shared by this class and the sender. configure hands
 * that instance to the sender and must run before startUpload, which works through the stored
 * entries batch by batch while the run state stays active. For each file, uploadFile marks the
 * entry started, sends it and removes it; a 422 response goes to retryUpload, and other failures
 * go to handleUploadError, which ends the run. stop and stopFile act on the same run state from
 * outside the loop.
 */
package com.lanritec.mobile.offline.clientstore.control;

import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder;
import com.lanritec.mobile.offline.clientstore.core.ClientStoreException;
import com.lanritec.mobile.offline.clientstore.core.ClientStoreIllegalStateException;
import com.lanritec.mobile.offline.clientstore.core.ClientStoreRuntimeException;
import com.lanritec.mobile.offline.clientstore.core.FileUploader;
import com.lanritec.mobile.offline.clientstore.core.ServiceConfig;
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.UploadEntry;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobileclient.sdk.log.Logger;

import java.util.List;

/**
 * Binary uploader
 */
public class BinaryUploader {

    private static final String LOG_TAG = "o";

    /**
     * Package-private so BinaryUploaderInjector can assign it; configure dereferences it, so
     * injection must come first.
     */
    FileUploader sender;

    /**
     * Read only by retryUpload, to compare the server's received byte count with the local file
     * size.
     */
    ClientStoreFiles fileSizes;

    ClientStorage storage;

    /**
     * Created once and never replaced, so the sender and the upload loop see the same pause,
     * cancel and block state.
     */
    private final ServiceConfig controller = new ServiceConfig();

    /**
     * The component injection fills sender, fileSizes and storage; without it every public method
     * would hit a null field.
     */
    public BinaryUploader() {
        ClientStoreHolder.getComponent().injectController(this);
    }

    /**
     * A null config, or one that setService rejects with IllegalArgumentException, leaves the run
     * state cancelled, so later startUpload calls return at once; the sender gets the run state in
     * every branch.
     */
    public void configure(BinaryServiceConfig config) {
        if (config == null) {
            Logger.warning(LOG_TAG, "Binary service URL not set!");
            controller.cancel();
        } else {
            try {
                controller.setService(config);
            } catch (IllegalArgumentException ex) {
                Logger.warning(LOG_TAG, "Configuration error: " + ex.getMessage());
                controller.cancel();
            }
        }
        sender.setContext(controller);
    }

    /**
     * Any exception from pausing or cancelling is swallowed and only logged.
     */
    public void stop() {
        try {
            controller.pause();
            sender.cancelUpload(null);
        } catch (Exception e) {
            Logger.info(LOG_TAG, "Uploading files was stopped!");
        }
    }

    /**
     * Blocking first lets uploadFiles skip the id if it is still pending. Removing the entry keeps
     * later storage queries from returning it. cancelUpload then deals with a transfer already in
     * flight.
     */
    public void stopFile(String resourceId) {
        Logger.warning(LOG_TAG, "Stop uploading file requested [" + resourceId + "]...");
        controller.block(resourceId);
        removeUploadEntry(resourceId);
        sender.cancelUpload(resourceId);
    }

    /**
     * Returns without work when the run state is cancelled. Otherwise it resumes, passes the
     * bearer token to setUrl, uploads every stored entry, then keeps re-reading "queued" entries
     * until none remain or the run state is no longer active. Storage failures are rethrown
     * wrapped in ClientStoreException.
     */
    public void startUpload(String bearerToken) throws ClientStoreException {
        if (controller.isCancelled()) {
            Logger.warning(LOG_TAG, "Binary service disabled!");
            return;
        }
        controller.resume();
        controller.setUrl(bearerToken);
        try {
            List<UploadEntry> entries = storage.getAllUploads();
            while (controller.isActive() && entries != null && !entries.isEmpty()) {
                uploadBatch(entries);
                // Cleared so the loop exits when the run state went inactive during the batch,
                // since no fresh query is made then.
                entries = null;
                if (controller.isActive()) {
                    entries = storage.getUploadsByStatus("queued");
                }
            }
        } catch (StorageException e) {
            throw new ClientStoreException(e);
        }
    }

    /**
     * A ClientStoreRuntimeException from any file is treated as a pause. Started entries are
     * marked paused and the method returns normally, so startUpload checks the run state again.
     */
    private void uploadBatch(List<UploadEntry> entries) throws ClientStoreException {
        if (entries == null || entries.isEmpty()) return;
        Logger.info(LOG_TAG, "Uploading " + entries.size() + " files.");
        try {
            uploadFiles(entries);
        } catch (ClientStoreRuntimeException e) {
            Logger.info(LOG_TAG, "Uploading file paused");
            updateBatchStatus();
        }
    }

    /**
     * Updates upload batches when uploading is paused.
     */
    private void updateBatchStatus() {
        try {
            storage.pauseStartedUploads();
        } catch (StorageException e) {
            Logger.error(LOG_TAG, "Failed to update upload batch status", e);
        }
    }

    /**
     * Clears the block so the same id is processed normally if it turns up in a later batch.
     */
    private void abortFileUpload(String resourceId) {
        controller.unblock(resourceId);
        Logger.info(LOG_TAG, "Uploading file " + resourceId + " stopped!");
    }

    /**
     * Marks every started entry failed, then always throws. This ends uploadFiles and the whole
     * startUpload run, and the remaining entries of the batch stay untouched.
     */
    private void handleUploadError(String resourceId, Exception ex) throws ClientStoreException {
        Logger.error(LOG_TAG, "Error uploading file " + resourceId, ex);
        try {
            storage.failStartedUploads();
        } catch (StorageException e) {
            Logger.error(LOG_TAG, "Failed to update upload batch status", e);
        }
        // an exception flagged by hasIoException() is rethrown as is, anything else gets wrapped
        if (ex instanceof ClientStoreException && ((ClientStoreException) ex).hasIoException()) {
            throw (ClientStoreException) ex;
        }
        throw new ClientStoreException(ex);
    }

    private void removeUploadEntry(String resourceId) {
        try {
            storage.removeUpload(resourceId);
        } catch (StorageException e) {
            Logger.error(LOG_TAG, "Failed to remove upload entry " + resourceId, e);
        }
    }

    /**
     * Example: a header of 4096 for a 10000-byte file records 4096 and resumes with
     * sendRequest(id, 4096, true), while 10000 skips sending. The entry is removed in both cases.
     */
    private void retryUpload(String resourceId, ClientStoreException ex) throws ClientStoreException {
        Logger.warning(LOG_TAG, "Received response 422, retrying " + resourceId);
        try {
            long bytesReceived = parseBytesReceived(ex);
            storage.setUploadTransferredBytes(resourceId, bytesReceived);
            long actualFileSize = fileSizes.getFileSize(resourceId);
            if (bytesReceived < actualFileSize) {
                sendRequest(resourceId, bytesReceived, true);
            } else {
                Logger.info(LOG_TAG, "File " + resourceId + " already uploaded [" + bytesReceived + "B], skipping");
            }
            removeUploadEntry(resourceId);
        } catch (ClientStoreIllegalStateException e) {
            abortFileUpload(resourceId);
        } catch (ClientStoreRuntimeException e) {
            throw e;
        } catch (Exception e) {
            handleUploadError(resourceId, e);
        }
    }

    /**
     * A missing header throws ClientStoreException and a non-numeric value throws
     * NumberFormatException; retryUpload sends both to handleUploadError.
     */
    private long parseBytesReceived(ClientStoreException ex) throws ClientStoreException {
        String bytesReceivedValue = ex.resolveMessage("Pega-Bytes-Received");
        if (bytesReceivedValue != null) {
            return Long.parseLong(bytesReceivedValue);
        } else {
            throw new ClientStoreException("Unexpected response - header Pega-Bytes-Received not found");
        }
    }

    private void sendRequest(String resourceId, long offset, boolean doNotRetry) throws ClientStoreException {
        sender.upload(resourceId, offset, doNotRetry);
    }

    /**
     * The status is captured before storage is set to "started". An entry whose status is not
     * "queued" first gets an empty request at offset 0 with doNotRetry false. The real transfer
     * then resumes from the stored transferred bytes.
     */
    private void uploadFile(UploadEntry fileEntry) throws ClientStoreException {
        String resourceId = fileEntry.getFileReferenceId();
        String fileStatus = fileEntry.getStatus();
        try {
            // Setting "started" before sending lets pauseStartedUploads and failStartedUploads
            // reach this entry if the transfer is interrupted.
            storage.setUploadStatus(resourceId, "started");
            storage.setUploadStartTime(resourceId, System.currentTimeMillis());
            // empty upload request
            if (!fileStatus.equals("queued")) {
                Logger.info(LOG_TAG, "Sending empty upload request " + resourceId);
                sendRequest(resourceId, 0L, false);
            }
            // file upload
            sendRequest(resourceId, fileEntry.getTransferredBytes(), true);
            // mark as done
            removeUploadEntry(resourceId);
        } catch (ClientStoreIllegalStateException e) {
            abortFileUpload(resourceId);
        } catch (ClientStoreRuntimeException e) {
            throw e;
        } catch (ClientStoreException ex) {
            // Only status 422 is retried; any other status code goes to handleUploadError.
            if (ex.getStatusCode() == 422) {
                retryUpload(fileEntry.getFileReferenceId(), ex);
            } else {
                handleUploadError(resourceId, ex);
            }
        } catch (Exception ex) {
            // This also catches a null status, because its equals call throws inside the try.
            handleUploadError(resourceId, ex);
        }
    }

    /**
     * Entries run in list order. A blocked id is skipped and unblocked, and an exception from
     * uploadFile stops the rest of the list.
     */
    private void uploadFiles(List<UploadEntry> entries) throws ClientStoreException {
        for (UploadEntry fileEntry : entries) {
            if (controller.isBlocked(fileEntry.getFileReferenceId())) {
                abortFileUpload(fileEntry.getFileReferenceId());
                continue;
            }
            uploadFile(fileEntry);
        }
    }

}
