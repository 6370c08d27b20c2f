/*
 * Collects search results from local and remote indexes into one list per category and pushes each
 * list to that category's ComponentListViewModel. AllCategory.ALL holds the combined set.
 * onQueryResult appends results when their phrase matches the last query and replaces every page
 * when it does not. Remote results, and any remote cancellation, also end the loading state. The
 * state shared by these methods is currentQuery and resultsByCategory, and only onQueryResult is
 * synchronized.
 */
package com.lanritec.mobileclient.lib.callbacks.viewmodel

import androidx.lifecycle.ViewModelProvider
import com.lanritec.mobileclient.lib.search.SearchCategory
import com.lanritec.mobileclient.lib.callbacks.category.AllCategory
import com.lanritec.mobileclient.lib.callbacks.source.CancelledQueryResult
import com.lanritec.mobileclient.lib.callbacks.source.QueryResult
import com.lanritec.mobileclient.lib.callbacks.source.ResolvedQueryResult
import com.lanritec.mobileclient.lib.callbacks.source.SearchQuery
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult
import com.lanritec.mobileclient.lib.callbacks.source.SourceRepository
import com.lanritec.mobileclient.lib.search.data.local.LocalSearchIndex
import com.lanritec.mobileclient.lib.search.data.remote.RemoteSearchIndex
import com.lanritec.mobileclient.sdk.log.Logger

internal class SearchResultsManager(
        private val viewModelProvider: ViewModelProvider,
        private val selectionHandler: (SearchResult) -> Unit,
        private val refreshHandler: (SearchCategory?) -> Unit) {

    /**
     * Phrase of the last handled query result. A result with this phrase is appended, and any
     * other phrase replaces the pages. clear() resets it to null.
     */
    private var currentQuery: SearchQuery? = null
    /**
     * Last list pushed to each category's page, with ALL holding the full set. Its keys are also
     * the only pages that setLoading reaches.
     */
    private val resultsByCategory = mutableMapOf<SearchCategory, List<SearchResult>>()

    /**
     * ViewModelProvider keys the view model by the category id, so every call for the same
     * category gets the same ComponentListViewModel instance.
     */
    private fun ViewModelProvider.getCategoryViewModel(category: SearchCategory): ComponentListViewModel = this[category.id, ComponentListViewModel::class.java]

    private fun setPageResults(category: SearchCategory, items: List<SearchResult>) {
        Logger.debug("SearchResultsManager", "Pushing new results to page: ${category.title} of size: ${items.size}")
        resultsByCategory[category] = items
        // postValue can be called from any thread; observers receive the value later on the main
        // thread.
        viewModelProvider.getCategoryViewModel(category).items.postValue(items)
    }

    private fun appendPageResults(category: SearchCategory, newResults: List<SearchResult>) {
        if (category in resultsByCategory) {
            val existingPageResults = resultsByCategory[category]!!
            // A LinkedHashSet drops duplicates and keeps insertion order: existing [a, b] plus new
            // [b, c] gives [a, b, c].
            val merged = mutableSetOf<SearchResult>().apply {
                addAll(existingPageResults)
                addAll(newResults)
            }.toList()
            Logger.debug("SearchResultsManager", "Appending results to page: ${category.title} of size: ${newResults.size}, " +
                    "altogether size: ${merged.size}")
            resultsByCategory[category] = merged
            viewModelProvider.getCategoryViewModel(category).items.postValue(merged)
        } else {
            setPageResults(category, newResults)
        }
    }

    private fun appendResults(results: List<SearchResult>) {
        val toUpdate = mutableMapOf<SearchCategory, MutableList<SearchResult>>()
        // Groups results by category, keeping their original order within each group.
        results.forEach { toUpdate.getOrPut(it.category, ::ArrayList).add(it) }
        for ((category, itemsForCategory) in toUpdate) {
            appendPageResults(category, itemsForCategory)
        }
        // ALL is updated last with the ungrouped list, so it gets every result.
        appendPageResults(AllCategory.ALL, results)
    }

    private fun replaceResults(newResults: List<SearchResult>) {
        // Storing ALL first puts it in the key set used below, and the filter then keeps it from
        // being cleared.
        resultsByCategory[AllCategory.ALL] = newResults
        val toUpdate = mutableMapOf<SearchCategory, MutableList<SearchResult>>()
        newResults.forEach { toUpdate.getOrPut(it.category, ::ArrayList).add(it) }
        for ((category, itemsForCategory) in toUpdate) {
            setPageResults(category, itemsForCategory)
        }
        // Categories that are not present in the currently retrieved results should be cleared
        val affectedCategories = resultsByCategory.keys.subtract(toUpdate.keys)
        // For example, with pages ALL, Music and Video and new results only in Music, Video is set
        // to an empty list.
        affectedCategories.filter { it != AllCategory.ALL }.forEach {
            setPageResults(it, emptyList())
        }
        setPageResults(AllCategory.ALL, newResults)
    }

    fun clear() {
        replaceResults(emptyList())
        // Reset after the replace, so the next result whose phrase is not null replaces the pages
        // instead of appending to them.
        currentQuery = null
    }

    fun onCategoryResults(category: SearchCategory?, index: SourceRepository, categoryResults: List<SearchResult>) {
        // Drops results already on the ALL page, so they are not added again to ALL or to the
        // category page. With no ALL page yet, all results are kept.
        val filteredResults = resultsByCategory[AllCategory.ALL]?.let { categoryResults.minus(it) } ?: categoryResults
        appendPageResults(AllCategory.ALL, filteredResults)
        // A null category updates only the ALL page.
        category?.also {
            appendPageResults(it, filteredResults)
        }
        // Only a remote index ends the loading state here.
        if (index is RemoteSearchIndex) {
            setLoading(false)
        }
    }

    /**
     * Synchronized so concurrent results cannot interleave the append-or-replace choice with the
     * currentQuery update.
     */
    @Synchronized
    fun onQueryResult(result: QueryResult) {
        Logger.debug("SearchResultsManager", "New query results: $result")
        // A cancelled remote query only stops loading; the pages and currentQuery stay unchanged.
        if (result.index is RemoteSearchIndex && result is CancelledQueryResult) {
            setLoading(false)
            return
        }
        // Any result that is not resolved gives an empty list, which clears every page when the
        // phrase is new.
        val matching = if (result is ResolvedQueryResult) result.matching else emptyList()
        // Example: a local result for a new phrase replaces the pages, and the remote result for
        // the same phrase then appends to them.
        val handler = when (result.phrase) {
            currentQuery -> ::appendResults
            else -> ::replaceResults
        }
        // Results from an index of any other type are not shown, but currentQuery is still updated
        // below.
        when(result.index) {
            is LocalSearchIndex -> handler(matching)
            is RemoteSearchIndex -> {
                setLoading(false)
                handler(matching)
            }
        }
        // Set after the handler runs, so the first result for a new phrase still replaces the
        // pages.
        currentQuery = result.phrase
    }

    fun onCategoryRefresh(category: SearchCategory) {
        // The ALL page is reported to the handler as null, meaning no single category.
        if (category != AllCategory.ALL) {
            refreshHandler(category)
        } else {
            refreshHandler(null)
        }
    }

    fun onResultSelected(result: SearchResult) {
        selectionHandler.invoke(result)
    }

    fun setLoading(loading: Boolean) {
        // Reaches only pages that have received a list at least once; any other category keeps its
        // own loading value.
        resultsByCategory.keys
                .map { viewModelProvider.getCategoryViewModel(it) }
                .forEach { it.loading.postValue(loading) }
    }
}
