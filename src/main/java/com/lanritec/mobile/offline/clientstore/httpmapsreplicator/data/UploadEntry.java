package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

/**
 * POJO class representing a file upload entry
 */
public class UploadEntry {

    private String fileName;

    private long fileSize;

    private String status;

    private long offset;

    private long timestamp;

    private String contentType;

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getStatus() {
        return status;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
