/*
 * Drives the search history list: a sectioned RecyclerView with recent phrases above recent
 * results. Phrases come from RecentQueryStore and results from RecentSearchIndex. Each change
 * replaces one section's items and then refreshes the whole outer adapter. Row clicks come back
 * through dispatchClick and go to the handler that matches the value's type.
 */
package com.lanritec.mobileclient.lib.s.sections

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanritec.mobileclient.lib.IdRes
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult
import com.lanritec.mobileclient.lib.search.recent.RecentSearchIndex

internal class SearchHistoryPresenter(
        view: View,
        private val selectionHandler: (SearchResult) -> Unit,
        private val queryChangeHandler: (String) -> Unit
) {

    private val historyList: RecyclerView = view.findViewById(IdRes.historyList)

    private val sectionAdapter: SectionedAdapter = SectionedAdapter()

    /**
     * Must stay declared before phrasesAdapter, whose initializer reads it, because properties are
     * initialized in declaration order.
     */
    private val queries = RecentQueryStore()

    private val resultsAdapter: HistorySection = HistorySection(this).apply {
        setItems(RecentSearchIndex.getRecentResults())
    }

    private val phrasesAdapter: HistoryAdapter = HistoryAdapter(this).apply {
        setItems(queries.getQueries())
    }

    init {
        historyList.layoutManager = LinearLayoutManager(view.context)
        historyList.adapter = sectionAdapter

        // Sections appear in the order they are added, so phrases come first and results second.
        sectionAdapter.addSection("RecentPhrases", phrasesAdapter)
        sectionAdapter.addSection("RecentResults", resultsAdapter)
    }

    fun show() {
        historyList.visibility = View.VISIBLE
    }

    fun hide() {
        historyList.visibility = View.GONE
    }

    fun addQuery(query: QueryItem<String>) {
        queries.addQuery(query)
        phrasesAdapter.setItems(queries.getQueries())
        // setItems on a section does not notify, so the outer adapter is refreshed here.
        sectionAdapter.notifyDataSetChanged()
    }

    fun refreshResults() {
        resultsAdapter.setItems(RecentSearchIndex.getRecentResults())
        sectionAdapter.notifyDataSetChanged()
    }

    fun dispatchClick(history: QueryItem<*>) {
        // Values that are neither a SearchResult nor a String are ignored.
        when (history.value) {
            is SearchResult -> selectionHandler(history.value)
            is String -> queryChangeHandler(history.value)
        }
    }

    fun removeQuery(item: QueryItem<String>) {
        val pos = queries.removeQuery(item)
        // Only a real removal updates the list.
        if (pos != -1) {
            phrasesAdapter.setItems(queries.getQueries())
            sectionAdapter.notifyDataSetChanged()
        }
    }

    companion object

}
