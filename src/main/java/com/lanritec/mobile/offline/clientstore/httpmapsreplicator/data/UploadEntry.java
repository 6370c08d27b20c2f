/*
 * Plain bean for one row of file upload state. BinaryUploader reads three of its values.
 * fileReferenceId is the resource id. status is compared with "queued" to decide whether an empty
 * request goes first. transferredBytes is the resume offset. Start time, end time and details have
 * setters but no getters in this class.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

/**
 * POJO class representing a file upload entry
 */
public class UploadEntry {

    private String fileReferenceId;

    /**
     * BinaryUploader passes this as the offset of the main upload request.
     */
    private long transferredBytes;

    private String status;

    private long transferStartTime;

    private long transferEndTime;

    private String details;

    public String getFileReferenceId() {
        return fileReferenceId;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public String getStatus() {
        return status;
    }

    public void setFileReferenceId(String fileReferenceId) {
        this.fileReferenceId = fileReferenceId;
    }

    public void setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }

    public void setTransferStartTime(long transferStartTime) {
        this.transferStartTime = transferStartTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransferEndTime(long transferEndTime) {
        this.transferEndTime = transferEndTime;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
