/*
 * Holds two fixed int constants, written as literal values.
 */
package com.lanritec.mobileclient.lib;

public final class DimenIds {
    public static final int marginSmall = 2131165595;
    public static final int marginLarge = 2131165596;
}
