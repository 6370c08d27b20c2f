/*
 * Turns phase changes and step counts into percentages for one ClientStoreEventListener, dropping
 * any value not above the highest already reported. reset must precede a new run, or its lower
 * values are dropped.
 */
package com.lanritec.mobile.offline.clientstore.control.progress;

import com.lanritec.mobile.offline.clientstore.control.ClientStoreEventListener;
import com.lanritec.mobileclient.sdk.log.Logger;

/**
 * Progress tracking logic
 */
public class ProgressTracker {

    /**
     * Last percentage sent; starting at 0.0 means a report of 0 or less never fires.
     */
    private double progress = 0.0;
    private ClientStoreEventListener listener;

    public ProgressTracker(ClientStoreEventListener out) {
        listener = out;
    }

    public void report(double percents) {
        advanceTo(percents, ProgressPhase.NO_CHANGE);
    }

    /**
     * Strictly greater is required, so repeating a value sends nothing.
     */
    private void advanceTo(double percents, ProgressPhase phase) {
        if (progress < percents) {
            Logger.debug("ProgressTracker", "phase: " + phase + ", progress: " + percents);
            listener.onProgress(percents, phase);
            progress = percents;
        }
    }

    public void reset() {
        progress = 0.0;
    }

    public void reportUploadProgress(int total, int uploaded) {
        // Total 4 and uploaded 1 gives round(20 + 30) / 10 = 5.0; total 0 gives 2.0, and a full
        // upload gives 14.0.
        report(Math.round(20 + ((total > 0) ? uploaded * 120.0 / total : 0)) / 10.0);
    }

    /**
     * The parameter shadows the field. Total 100 and progress 50 give (int)(50 / 3.571...) + 46 =
     * 60.
     */
    public void reportRequestProgress(int total, int progress) {
        report((int) (progress / (total / 28.0F)) + 46);
    }

    /**
     * chunkSize 1000, maxChunkSize 500 and chunkIndex 1 give 300 + 150 / 4 = 337.5, rounded to
     * 338, so 33.8; index 0 gives 30.0.
     */
    public void reportResponseProgress(int chunkSize, int chunkIndex, int maxChunkSize) {
        report(Math.round(300 + 150 * chunkIndex
                / (1 + chunkIndex + Math.ceil((chunkSize * 1.0D / maxChunkSize)))) / 10.0);
    }

    /**
     * NO_CHANGE falls to the default branch and reports nothing.
     */
    public void setPhase(ProgressPhase phase) {
        double percents;
        switch (phase) {
            case DEBUNDLING_STARTED:
                percents = 1;
                break;
            case DEBUNDLING_COMPLETED:
                percents = 15;
                break;
            case UPLOAD_STARTED:
                percents = 16;
                break;
            case UPLOAD_COMPLETED:
                percents = 30;
                break;
            case REQUEST_SENT:
                percents = 45;
                break;
            case RESPONSE_INCOMING:
                percents = 75;
                break;
            case RESPONSE_CONSUMED:
                percents = 90;
                break;
            default:
                return;
        }
        advanceTo(percents, phase);
    }

}
