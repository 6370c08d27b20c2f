package com.lanritec.mobileclient.lib.search.data.remote

import com.lanritec.mobileclient.lib.search.SearchCategory
import com.lanritec.mobileclient.lib.search.SearchConfiguration
import com.lanritec.mobileclient.lib.callbacks.source.CancelledQueryResult
import com.lanritec.mobileclient.lib.callbacks.source.QueryResult
import com.lanritec.mobileclient.lib.callbacks.source.ResolvedQueryResult
import com.lanritec.mobileclient.lib.callbacks.source.SearchQuery
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult
import com.lanritec.mobileclient.lib.callbacks.source.SourceRepository
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.color.await

import okhttp3.Request

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Search index backed by a remote endpoint, queried with OkHttp.
 *
 * ### Request
 * Executes a request to `mobile/v1/search/results` with the following query parameters:
 *
 * `phrase` = the search phrase
 * `categories` = comma-separated list of category ids
 * `channelId` = optional identification string, sent only when not empty
 *
 * ### Response
 * The response is a list of results. Each item has the following format:
 *
 * ```
 * [
 *   {
 *      "id": "id",
 *      "title": "title",
 *      "description": ["description"],
 *      "categoryId": "id of category associated with item",
 *      "iconUrl": "url of an icon",
 *      "userInfo": "json string"
 *    }
 * ]
 * ```
 *
 * The `categoryId` represents an "id" of a [SearchCategory] that's supposed to be registered under
 * [SearchConfiguration]. In case `categoryId` is missing or does not map to any category under
 * configuration, a new [RemoteCategory] will be created. The `iconUrl` is used for the `icon` when
 * displaying the item.
 */
internal class RemoteSearchIndex : SourceRepository {
    /**
     * Simple cache used for UserInfo. Used both for storing the value and returning it back when
     * requested.
     */
    private val userInfoStore = UserInfoStore()

    /** Search configuration applied to queries and results. */
    private var configuration: SearchConfiguration = SearchConfiguration()

    /** Reference used to keep track of the last performed query and allow for throttling. */
    private var searchJob: Job? = null

    /**
     * Joins `categories` property of [SearchQuery] into a string used as query parameter.
     */
    private fun Array<out SearchCategory>.joinCategoryIds() = if (isNotEmpty()) {
        joinToString(separator = ",") { it.id }
    } else {
        ""
    }

    /** @see SourceRepository.register */
    override fun register(newConfiguration: SearchConfiguration) {
        configuration = newConfiguration
    }

    /** @see SourceRepository.launch */
    override fun launch(scope: CoroutineScope, phrase: SearchQuery, completionHandler: (QueryResult) -> Unit) {
        // Get rid of items fetched for previous query
        userInfoStore.clear()

        // Do not proceed unless query has at least the minimum required length.
        if (phrase.query.length < configuration.remoteSearchPhraseLength) {
            completionHandler(CancelledQueryResult(this, phrase))
            return
        }

        // Build an url based on the provided query and particular categories specified in it.
        val uri = PegaCoreHolder.pegaCore.getServerUrl()
            ?.newBuilder()
            ?.addPathSegments("mobile/v1/search/results")
            ?.addQueryParameter("phrase", phrase.query)
            ?.addQueryParameter("categories", phrase.categories.joinCategoryIds())
            ?.apply {
                // The channel parameter is added only when the channel id is not empty.
                if (PegaCoreHolder.pegaCore.channelId.isNotEmpty()) {
                    addQueryParameter("channelId", PegaCoreHolder.pegaCore.channelId)
                }
            }
            ?.build()

        // Without a base URL no request can be built, so the query is reported as cancelled and no
        // job is started.
        if (uri == null) {
            Logger.error(TAG, "Unable to execute query as search url == null")
            completionHandler(CancelledQueryResult(this, phrase))
            return
        }

        // Cancel the previous query, if any, and build the request.
        searchJob?.cancel()
        // Only the previous job is cancelled, and only once this query has passed both early
        // checks, so a short phrase leaves an earlier search running.
        val request = Request.Builder().url(uri).get().build()

        // Capture the configuration so that later changes do not affect this query.
        val currentConfiguration = configuration

        // Launch the job and get a reference which can be cancelled later
        searchJob = scope.launch(Dispatchers.IO) {
            // Wait before sending, so a newer query can cancel this one first.
            delay(500)

            // Acquire result
            val response = PegaCoreHolder.pegaCore.authClient.newCall(request).await()
            // A failed or missing response reports the query as cancelled instead of resolving it
            // with no results.
            if (response?.isSuccessful == true) {
                // An empty body is parsed as an empty list.
                val results = response.body?.string()?.takeIf { it.isNotBlank() } ?: "[]"
                val resultList = RemoteResult.jsonAdapter.fromJson(results) ?: emptyList()

                // This collection will accumulate the valid results.
                val mappedList = mutableListOf<SearchResult>()

                // Convert remote results to search results, skipping those that can't be displayed.
                resultList.forEach { remote ->
                    remote.toSearchResult(currentConfiguration)?.apply {
                        // Keep the raw userInfo so it can be returned by fetch later.
                        userInfoStore.putUserInfo(this, remote.userInfo)
                    }?.also {
                        // Results that cannot be displayed get no user info and are left out of
                        // the resolved list.
                        mappedList.add(it)
                    }
                }

                completionHandler(ResolvedQueryResult(this@RemoteSearchIndex, phrase, mappedList))
            } else {
                Logger.error(TAG, "Call failed, error code = ${response?.code}, body = ${response?.body?.string()}")
                completionHandler(CancelledQueryResult(this@RemoteSearchIndex, phrase))
            }
        }
    }

    /** @see SourceRepository.fetch */
    override suspend fun fetch(item: SearchResult): Any? = userInfoStore.getUserInfo(item).also {
        // Returns null when the item was not part of the latest resolved query, because the store
        // is cleared each time a query starts.
        if (it == null) {
            Logger.debug(TAG, "User info for item with id = ${item.id} not found.")
        }
    }

    private companion object {
        /** Logging tag */
        private const val TAG = "RemoteSearchIndex"
    }
}
