/*
 * Holds two int constants, and shake takes its value from R.anim.shake.
 */
package com.lanritec.mobileclient.lib;

public final class AttrIds {
    public static final int attrOne = 2130772000;
    public static final int shake = R.anim.shake;
}
