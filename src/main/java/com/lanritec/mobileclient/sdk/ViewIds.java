/*
 * Exposes the attachment chooser's view ids from R as int constants, so its capture and selection
 * views are reached through this one class.
 */
package com.lanritec.mobileclient.sdk;

/**
 * View ids of the attachment chooser.
 */
public final class ViewIds {
    public static final int imageCaptureButton = R.id.imageCaptureButton;
    public static final int videoCaptureButton = R.id.videoCaptureButton;
    public static final int microphoneSelection = R.id.microphoneSelection;
    public static final int mediaSelection = R.id.mediaSelection;
    public static final int fileSelection = R.id.fileSelection;
}
