package com.lanritec.mobileclient.lib.callbacks.viewmodel;

import androidx.lifecycle.h0;
import androidx.lifecycle.z;

import com.lanritec.mobileclient.lib.callbacks.source.SearchResult;

import f.x.l;

import java.util.List;

/**
 * Holds the loading flag, false at first, and the result list, empty at first, as observable
 * values.
 */
public final class ComponentListViewModel extends h0 {

    private final z<Boolean> loading = new z<>(false);

    private final z<List<SearchResult>> items = new z<>(l.f());

    public final z<List<SearchResult>> getItems() {
        return this.items;
    }

    public final z<Boolean> getLoading() {
        return this.loading;
    }
}
