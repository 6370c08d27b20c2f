/*
 * Declares the search source contract: register configurations, launch a query reporting through a
 * callback, and fetch a result by suspending.
 */
package com.lanritec.mobileclient.lib.callbacks.source

import com.lanritec.mobileclient.lib.search.SearchConfiguration

import kotlinx.coroutines.CoroutineScope

internal interface SourceRepository {

    fun register(config: SearchConfiguration)

    fun launch(coroutineScope: CoroutineScope, query: SearchQuery, onResult: (QueryResult) -> Unit)

    suspend fun fetch(result: SearchResult): Any?
}
