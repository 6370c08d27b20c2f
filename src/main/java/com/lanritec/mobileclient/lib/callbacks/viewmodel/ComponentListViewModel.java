/*
 * Holds a loading flag and a list of search results as LiveData, which callers can observe and,
 * since it is mutable, also set.
 */
package com.lanritec.mobileclient.lib.callbacks.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.lanritec.mobileclient.lib.callbacks.source.SearchResult;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ComponentListViewModel extends ViewModel {

    /**
     * Starts as false, so an observer gets false before any load begins.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);

    /**
     * Starts as an empty list rather than null, so a first read always gets a list.
     */
    private final MutableLiveData<List<SearchResult>> items = new MutableLiveData<>(CollectionsKt.emptyList());

    public final MutableLiveData<List<SearchResult>> getItems() {
        return this.items;
    }

    public final MutableLiveData<Boolean> getLoading() {
        return this.loading;
    }
}
