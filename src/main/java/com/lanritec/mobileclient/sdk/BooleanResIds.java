/*
 * Holds one integer identifier constant, which the compiler inlines into code that reads it.
 */
package com.lanritec.mobileclient.sdk;

public final class BooleanResIds {

    public static final int RES_BOOL_ID = 2131099879;
}
