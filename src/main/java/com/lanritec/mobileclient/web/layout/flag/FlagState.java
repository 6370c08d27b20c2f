/*
 * Immutable holder of one boolean, tagged with the Marker interface.
 */
package com.lanritec.mobileclient.web.layout.flag;

import com.lanritec.mobileclient.sdk.utils.Marker;

/**
 * Holds a single boolean flag.
 */
public final class FlagState implements Marker {

    /**
     * It is set once in the constructor, and the class has no setter.
     */
    private final boolean flag;

    public FlagState(boolean flag) {
        this.flag = flag;
    }

    public final boolean getFlag() {
        return flag;
    }

}
