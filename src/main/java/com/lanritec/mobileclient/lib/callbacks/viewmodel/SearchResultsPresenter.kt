package com.lanritec.mobileclient.lib.callbacks.viewmodel

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.search.SearchCategory
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult
import com.lanritec.mobileclient.sdk.log.Logger

/**
 * Logic responsible for displaying search's results in search view.
 */
internal class SearchResultsPresenter(
    /** Retrieves view managed by this object. */
    val view: View,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModelProvider: ViewModelProvider,
    private val category: SearchCategory,
    private val adapter: SearchResultsAdapter,
    private val onRefreshListener: (SearchCategory) -> Unit
) {
    private val nonEmptyLayout: SwipeRefreshLayout
    private val emptyLayout: SwipeRefreshLayout
    private val emptyText: TextView?

    init {
        // Sets up two layouts from the same view, one showing a text view (while the list is empty)
        // and the other displaying the result list, both as a SwipeRefreshLayout (to get pull to refresh)
        nonEmptyLayout = view.findViewById<SwipeRefreshLayout>(R.id.search_non_empty).apply {
            // Both layouts trigger the same refresh callback, so pulling either one asks for a
            // reload of this category.
            setOnRefreshListener { onRefreshListener(category) }
        }

        emptyLayout = view.findViewById<SwipeRefreshLayout>(R.id.search_empty).apply {
            setOnRefreshListener { onRefreshListener(category) }
        }

        // The empty text view lives inside the empty layout.
        emptyText = emptyLayout.findViewById(R.id.search_empty_text_view)

        // Setup recycler view
        val resultList = view.findViewById<RecyclerView>(R.id.search_result_list).apply {
            // A vertical linear list; the divider decoration below uses the same orientation.
            layoutManager = LinearLayoutManager(context)
            adapter = this@SearchResultsPresenter.adapter
            addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        }

        // Observe data provider's changes and bind data to the view.
        if (view.context != null) {
            // The view model is keyed by the category id, so each category gets its own instance
            // from the shared provider and observes only its own items and loading state.
            viewModelProvider
                .get(category.id, ComponentListViewModel::class.java)
                .apply {
                    items.observe(lifecycleOwner, ChangeObserver(::onNewResults))
                    loading.observe(lifecycleOwner, ChangeObserver(::setRefreshing))
                }
        } else {
            Logger.debug(TAG, "View.context is null, cannot obtain viewModel")
        }
    }

    /** see [Context.getString]. */
    private fun getString(@StringRes resId: Int) = view.context?.let { it.getString(resId) }

    // region Private handlers

    private fun onNewResults(items: List<SearchResult>) {
        // The adapter gets the list before the empty state is switched, so the visible layout
        // already holds the new items.
        adapter.submitList(items)
        updateEmptyState(items.isEmpty())
    }

    private fun setRefreshing(isLoading: Boolean) {
        // Posted to the view's message queue so the change happens on the UI thread after any
        // pending layout pass.
        nonEmptyLayout?.post {
            nonEmptyLayout.isRefreshing = isLoading
            emptyLayout.isRefreshing = isLoading
            // While loading, the empty layout shows a loading message; once loading stops it shows
            // the not-found message instead.
            emptyText?.text = getString(if (isLoading) R.string.pcm_search_loading else R.string.pcm_search_not_found)
        }
    }

    /**
     * Exactly one of the two layouts is visible at a time: the empty one when there are no
     * results, otherwise the list.
     */
    private fun updateEmptyState(empty: Boolean) {
        nonEmptyLayout.post {
            Logger.debug(TAG, "Switching visibility of category: ${category.title}, isEmpty: $empty")
            emptyLayout.visibility = if (empty) View.VISIBLE else View.GONE
            nonEmptyLayout.visibility = if (empty) View.GONE else View.VISIBLE
            if (empty) {
                // With an empty result the adapter is cleaned up, so stale state from earlier
                // results is not kept.
                adapter.submitList(null)
            }
        }
    }

    // endregion

    private companion object {
        /** Logging tag */
        private const val TAG = "SearchResultsPresenter"
    }
}
