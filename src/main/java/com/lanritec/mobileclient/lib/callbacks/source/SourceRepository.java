/*
 * Declares the contract for a search source: take a configuration, launch a query within a
 * coroutine scope that reports through a callback, and fetch one result.
 */
package com.lanritec.mobileclient.lib.callbacks.source;

import com.lanritec.mobileclient.lib.search.SearchConfiguration;

import f.c0.c.l;
import f.w;
import f.z.d_2;

import kotlinx.coroutines.n0;

public interface SourceRepository {

    void register(SearchConfiguration config);

    void launch(n0 coroutineScope, SearchQuery query, l<? super QueryResult, w> onResult);

    Object fetch(SearchResult result, d_2<Object> continuation);
}
