package com.lanritec.mobileclient.sdk;

/**
 * Layouts of the web view component and the attachment chooser.
 */
public final class ResourceIds {
    /**
     * Values are the build's generated R ids and can change between builds, so compare them but do
     * not store them.
     */
    public static final int webViewLayout = R.layout.web_view_layout;
    public static final int attachmentChooser = R.layout.attachment_chooser;
}
