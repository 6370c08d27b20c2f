/*
 * Holds two integer identifiers: one a literal inlined at each use, the other copied from another
 * class's field.
 */
package com.lanritec.mobileclient.sdk;

public final class MiscResIds {

    public static final int RES_ID = 2131296267;

    public static final int iconFont = R.font.icon_font;
}
