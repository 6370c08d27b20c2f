package com.lanritec.mobileclient.lib;

/**
 * Drawables of notifications, the PIN dots and snackbars.
 */
public final class DrawableIds {
    public static final int notification = R.drawable.notification;
    /**
     * The field name differs from the resource name, which is pin_dot.
     */
    public static final int pinDot = R.drawable.pin_dot;
    public static final int snackbarBackground = R.drawable.snackbar_background;
}
