/*
 * Shares one LayoutState LiveData through a ViewModel, and callers both read and write it through
 * getState().
 */
package com.lanritec.mobileclient.web.layout;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

/**
 * Holds the current layout state for observers.
 */
public final class LayoutStateViewModel extends ViewModel {

    /**
     * It starts without a value, so getValue() returns null until a state is set.
     */
    private final MutableLiveData<LayoutState> state = new MutableLiveData<>();

    public final MutableLiveData<LayoutState> getState() {
        return state;
    }
}
