package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

/**
 * POJO for transfer metadata
 */
public class TransferInfo {

    private String fileName;
    private String path = null;
    private long size = 0;
    private int retryCount = 0;
    private int attempts = 0;
    private int totalCount = 0;
    private String mimeType = null;
    private String checksum = null;
    private boolean complete = false;
    private Long timestamp = 0L;
    private String errorMessage = null;

    public int getAttempts() {
        return attempts;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getFileName() {
        return fileName;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getRetryCount() {
        return retryCount;
    }


    public boolean isComplete() {
        return complete;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /**
     * Adds one to the attempt count. No upper bound is checked here.
     */
    public void incrementAttempts() {
        attempts++;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }


    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
