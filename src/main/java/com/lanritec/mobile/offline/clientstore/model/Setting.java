/*
 * Mutable holder for a setting's data, file reference id and metadata, plus a validity flag. It is
 * filled through setters and read through getters, with no checks on the values.
 */
package com.lanritec.mobile.offline.clientstore.model;

public class Setting {
    private String data;
    private String fileReferenceId;
    private String metadata;
    /**
     * Stays false until setValid is called, and the string fields stay null until they are set.
     */
    private boolean valid;

    public String getData() {
        return data;
    }
    public String getFileReferenceId() {
        return fileReferenceId;
    }
    public String getMetadata() {
        return metadata;
    }
    public boolean isValid() {
        return valid;
    }

    public void setData(String data) {
        this.data = data;
    }
    public void setFileReferenceId(String fileReferenceId) {
        this.fileReferenceId = fileReferenceId;
    }
    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
