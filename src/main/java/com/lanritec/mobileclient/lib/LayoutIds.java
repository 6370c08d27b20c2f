/*
 * Holds three fixed int constants, written as literal values in one class.
 */
package com.lanritec.mobileclient.lib;

public final class LayoutIds {
    public static final int itemLayout = 2131427355;
    public static final int rowLayout = 2131427356;
    public static final int headerLayout = 2131427357;
}
