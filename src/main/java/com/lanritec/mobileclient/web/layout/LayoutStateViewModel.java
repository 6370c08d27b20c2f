package com.lanritec.mobileclient.web.layout;

import androidx.lifecycle.h0;
import androidx.lifecycle.z;

/**
 * Holds the current layout state for observers.
 */
public final class LayoutStateViewModel extends h0 {

    /**
     * One observable holder per view model, so observers share the same instance for as long as
     * the view model lives.
     */
    private final z<LayoutState> state = new z<>();

    public final z<LayoutState> getState() {
        return state;
    }
}
