/*
 * Holds recent results in memory as one shared object, along with each result's user info in a
 * UserInfoStore. setRecentResults converts incoming remote results with the current configuration
 * and refills the store. fetch hands back the stored user info for a result, and launch runs no
 * search.
 */
package com.lanritec.mobileclient.lib.search.recent

import com.lanritec.mobileclient.lib.callbacks.source.QueryResult
import com.lanritec.mobileclient.lib.callbacks.source.SearchQuery
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult
import com.lanritec.mobileclient.lib.callbacks.source.SourceRepository
import com.lanritec.mobileclient.lib.search.SearchConfiguration
import com.lanritec.mobileclient.lib.search.data.remote.RemoteResult
import com.lanritec.mobileclient.lib.search.data.remote.UserInfoStore
import kotlinx.coroutines.CoroutineScope

internal object RecentSearchIndex : SourceRepository {

    private val remoteStore = UserInfoStore()

    /**
     * Used only at conversion time; registering a new one doesn't reconvert results already set.
     */
    private var configuration = SearchConfiguration()

    private var recentResults: List<SearchResult> = emptyList()

    override fun register(newConfiguration: SearchConfiguration) {
        configuration = newConfiguration
    }

    override fun launch(scope: CoroutineScope, phrase: SearchQuery, completionHandler: (QueryResult) -> Unit) {
        // no query is run here; the completion handler is not called
    }

    override suspend fun fetch(result: SearchResult): Any? {
        return remoteStore.getUserInfo(result)
    }

    fun getRecentResults(): List<SearchResult> {
        return recentResults
    }

    fun setRecentResults(recentList: List<RemoteResult>) {
        // Clearing first leaves the store holding user info only for the new list.
        remoteStore.clear()
        val c = configuration
        // Remote results that toSearchResult turns into null are dropped and get no user info
        // entry.
        this.recentResults = recentList.mapNotNull {
            val res = it.toSearchResult(c)
            if (res != null) {
                remoteStore.putUserInfo(res, it.userInfo)
            }
            res
        }
    }

}
