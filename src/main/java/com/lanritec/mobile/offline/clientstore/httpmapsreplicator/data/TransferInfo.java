/*
 * Mutable holder of one synchronization's metadata. It keeps the identifier, timestamp,
 * transmission format, full-sync flag and smart stamp, plus counters and markers for the item
 * being read. Every field has a plain getter and setter, and incrementCurrentItemNumber is the
 * only method that derives a value. Nothing here compares currentItemNumber with
 * expectedItemNumber or validates any value, so callers must keep those rules. The defaults
 * describe a fresh transfer: counters at 0, identifiers and markers null, and not a full sync.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

/**
 * POJO for transfer metadata
 */
public class TransferInfo {

    /**
     * Left null until set, like the identifiers and markers below.
     */
    private String transmissionFormat;
    private String synchronizationId = null;
    private long synchronizationTimestamp = 0;
    private int expectedItemNumber = 0;
    private int currentItemNumber = 0;
    private int currentReadBytes = 0;
    private String currentHandle = null;
    private String currentType = null;
    private boolean fullSync = false;
    /**
     * Boxed, so the setter accepts null, and getSmartStamp can then return null even though the
     * default is 0L.
     */
    private Long smartStamp = 0L;
    private String currentCudKey = null;

    public int getCurrentItemNumber() {
        return currentItemNumber;
    }

    public String getCurrentCudKey() {
        return currentCudKey;
    }

    public String getCurrentHandle() {
        return currentHandle;
    }

    public int getCurrentReadBytes() {
        return currentReadBytes;
    }

    public String getTransmissionFormat() {
        return transmissionFormat;
    }

    public String getCurrentType() {
        return currentType;
    }

    public int getExpectedItemNumber() {
        return expectedItemNumber;
    }


    public boolean isFullSync() {
        return fullSync;
    }

    public Long getSmartStamp() {
        return smartStamp;
    }

    public String getSynchronizationId() {
        return synchronizationId;
    }

    public long getSynchronizationTimestamp() {
        return synchronizationTimestamp;
    }

    /**
     * Adds one to the current item number. No upper bound is checked here.
     */
    public void incrementCurrentItemNumber() {
        currentItemNumber++;
    }

    /**
     * Overwrites the counter, discarding whatever earlier increments added.
     */
    public void setCurrentItemNumber(int currentItemNumber) {
        this.currentItemNumber = currentItemNumber;
    }

    public void setCurrentCudKey(String currentCudKey) {
        this.currentCudKey = currentCudKey;
    }


    public void setCurrentHandle(String currentHandle) {
        this.currentHandle = currentHandle;
    }

    public void setCurrentReadBytes(int currentReadBytes) {
        this.currentReadBytes = currentReadBytes;
    }

    public void setTransmissionFormat(String transmissionFormat) {
        this.transmissionFormat = transmissionFormat;
    }

    public void setCurrentType(String currentType) {
        this.currentType = currentType;
    }

    public void setExpectedItemNumber(int expectedItemNumber) {
        this.expectedItemNumber = expectedItemNumber;
    }

    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    public void setSmartStamp(Long smartStamp) {
        this.smartStamp = smartStamp;
    }

    public void setSynchronizationId(String synchronizationId) {
        this.synchronizationId = synchronizationId;
    }

    public void setSynchronizationTimestamp(long synchronizationTimestamp) {
        this.synchronizationTimestamp = synchronizationTimestamp;
    }

}
