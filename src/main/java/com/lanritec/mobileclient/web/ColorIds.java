package com.lanritec.mobileclient.web;

/**
 * Fallback colours of the floating action button and the header icons.
 */
public final class ColorIds {
    /**
     * Generated R colour ids; they can change between builds, so they should not be stored.
     */
    public static final int foreground = R.color.fab_foreground;
    public static final int background = R.color.fab_background;
    public static final int tint = R.color.header_tint;
}
