package com.lanritec.mobileclient.web;

/**
 * Drawables of the list component.
 */
public final class DrawableRes {
    /**
     * Generated R drawable id; compare it but do not persist it.
     */
    public static final int divider = R.drawable.divider;
}
