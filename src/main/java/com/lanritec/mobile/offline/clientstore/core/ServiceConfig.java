/*
 * Holds a sync's URL and binary service settings plus its control flags. pause and resume toggle a
 * volatile flag, cancel sets a flag that no method clears, and a synchronized set records blocked
 * ids. isActive is true only while the config is neither paused nor cancelled.
 */
package com.lanritec.mobile.offline.clientstore.core;

import com.lanritec.mobile.offline.clientstore.control.BinaryServiceConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class ServiceConfig {
    private Set<String> blockedIds = new HashSet<>();
    private boolean cancelled;
    private volatile boolean paused;
    private BinaryServiceConfig service;
    private String url;

    private void validateUrl(String url, String message) {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(message);
        }
    }

    public void cancel() {
        this.cancelled = true;
    }

    public String getUrl() {
        return this.url;
    }

    public BinaryServiceConfig getService() {
        return this.service;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Methods that touch blockedIds synchronize on this object, so block, unblock and isBlocked
     * can run from different threads; adding an id twice or removing one that is absent changes
     * nothing.
     */
    public synchronized boolean isBlocked(String id) {
        return this.blockedIds.contains(id);
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isActive() {
        return !this.paused && !this.cancelled;
    }

    public synchronized void unblock(String id) {
        this.blockedIds.remove(id);
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Validates the binary service URL with java.net.URL first; a malformed one throws
     * IllegalArgumentException naming it and leaves the current service unchanged, whereas setUrl
     * stores its value without any check.
     */
    public void setService(BinaryServiceConfig binaryServiceConfig) {
        validateUrl(binaryServiceConfig.getBinaryServiceUrl(),
                "Incorrect Binary Service URL: " + binaryServiceConfig.getBinaryServiceUrl());
        this.service = binaryServiceConfig;
    }

    public synchronized void block(String id) {
        this.blockedIds.add(id);
    }
}
