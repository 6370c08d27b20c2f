/*
 * Connects a SearchView to a coordinator over recent, local and remote indexes, a history
 * presenter, a results manager and a category bar. onViewAttached must run first: it finds the
 * views and calls setupSearchView, and until then the view steps of the other methods are skipped.
 * Blank text shows the history, while other text hides it and starts a search whose results go to
 * the results manager. Picking a result stores the query in history and sends data to listener,
 * and cancelling reports a SearchException instead. A configuration applied before attachment is
 * stored and reapplied by setupSearchView.
 */
package com.lanritec.mobileclient.lib.search

import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.ViewModelProvider
import com.lanritec.mobileclient.lib.ColorRes
import com.lanritec.mobileclient.lib.IdRes
import com.lanritec.mobileclient.lib.StringRes
import com.lanritec.mobileclient.lib.callbacks.category.AllCategory
import com.lanritec.mobileclient.lib.callbacks.category.CategoryBarController
import com.lanritec.mobileclient.lib.callbacks.source.ResolvedQueryResult
import com.lanritec.mobileclient.lib.callbacks.source.SearchIndexCoordinator
import com.lanritec.mobileclient.lib.callbacks.source.SearchQuery
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult
import com.lanritec.mobileclient.lib.search.data.local.LocalSearchIndex
import com.lanritec.mobileclient.lib.search.recent.RecentSearchIndex
import com.lanritec.mobileclient.lib.search.data.remote.RemoteSearchIndex
import com.lanritec.mobileclient.lib.s.sections.QueryItem
import com.lanritec.mobileclient.lib.s.sections.SearchHistoryPresenter
import com.lanritec.mobileclient.lib.callbacks.viewmodel.SearchResultsManager
import com.lanritec.mobileclient.sdk.components.ComponentLifecycle
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.sdk.utils.color.ColorUtils

/**
 * ComponentLifecycle calls are forwarded to delegate when one is given, and the panel does its own
 * work after the forwarded onViewAttached.
 */
internal class SearchPanel(
    private val view: View,
    private val delegate: ComponentLifecycle?,
    private val options: SearchOptions,
    lifecycleOwner: LifecycleOwner,
    viewModelProvider: ViewModelProvider,
    var listener: DataCallback?
) : SearchView.OnQueryTextListener,
    ComponentLifecycle {
    /**
     * Set in onViewAttached and null until then, which makes setupSearchView, dismiss,
     * onQueryRefresh, onSearchResultSelected and the view part of applyConfiguration return early.
     */
    private var searchView: SearchView? = null
    private var queryEditText: EditText? = null
    private var clearIcon: ImageView? = null
    /**
     * The indexes are passed to the coordinator in this order, and its work runs in the owner's
     * lifecycle coroutine scope.
     */
    private val searchEngine = SearchIndexCoordinator(
        listOf(
            RecentSearchIndex,
            LocalSearchIndex.getOrCreate(),
            RemoteSearchIndex()
        ),
        scope = lifecycleOwner.lifecycle.coroutineScope
    )

    /**
     * Selections from history go through the same handler as search results, and its query changes
     * are written into the SearchView through setCurrentQuery.
     */
    private val historyPresenter = SearchHistoryPresenter(view, selectionHandler = ::onSearchResultSelected, queryChangeHandler = ::setCurrentQuery)

    private val resultsManager = SearchResultsManager(
        viewModelProvider,
        selectionHandler = ::onSearchResultSelected,
        refreshHandler = ::onQueryRefresh
    )

    /**
     * Receives the same resultsManager that the panel feeds with results.
     */
    private val categoryBar = CategoryBarController(
        view,
        lifecycleOwner,
        viewModelProvider,
        resultsManager
    )

    /**
     * Last configuration applied, kept so that setupSearchView can reapply it and buildQuery can
     * resolve option category ids.
     */
    private var configuration: SearchConfiguration? = null
    /**
     * Holds the state of the query field between saveState and restoreState.
     */
    private var savedState: Parcelable? = null

    private fun setupSearchView() {
        val searchView = searchView ?: return

        searchView.setOnQueryTextListener(this)
        // Closing the SearchView runs dismiss, and its true result tells the SearchView that the
        // close was handled.
        searchView.setOnCloseListener(CloseListenerAdapter { dismiss() })
        searchView.queryHint = view.context.getString(StringRes.searchHint)

        val clearIcon = clearIcon

        // On the root screen the clear icon only empties the text; when embedded, the view is
        // expanded at once and recoloured, and clearing already empty text dismisses.
        if (options.displayAsRoot) {
            clearIcon?.setOnClickListener {
                queryEditText?.setText("")
            }
        } else {
            searchView.onActionViewExpanded()
            // Clicks the collapsed search button so the field opens without any user action.
            searchView.findViewById<View>(androidx.appcompat.R.id.search_button).performClick()
            val colorSearchForeground = ContextCompat.getColor(view.context, ColorRes.searchForeground)
            val colorSearchText = ContextCompat.getColor(view.context, ColorRes.searchText)
            searchView.setBackgroundColor(colorSearchForeground)
            // A light background gets the hint colour meant for light surfaces.
            if (ColorUtils.isLight(colorSearchForeground)) {
                queryEditText?.setHintTextColor(ContextCompat.getColor(view.context, ColorRes.searchHintOnLight))
            }

            clearIcon?.setOnClickListener {
                // A first tap empties the text, and a tap on text that is already empty dismisses
                // the search.
                if (queryEditText?.text.isNullOrEmpty()) {
                    dismiss()
                } else {
                    queryEditText?.setText("")
                }
            }

            searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon).apply {
                // mutate keeps the tint from reaching other users of the same drawable.
                drawable.mutate().setTint(colorSearchText)
            }
        }

        // A configuration applied before the view existed takes effect here.
        configuration?.let { applyConfiguration(it) }
    }

    /**
     * Clears focus and reports cancellation to listener as a SearchException through
     * onCategorySelected; with no attached view it only returns true.
     */
    private fun dismiss(): Boolean {
        searchView?.apply {
            clearFocus()
            listener?.onCategorySelected(SearchException("Action cancelled by user"))
        }
        return true
    }

    /**
     * Reruns the current text for one category, and anything other than a ResolvedQueryResult is
     * passed on as an empty match list along with its index.
     */
    private fun onQueryRefresh(category: SearchCategory?) {
        val searchView = searchView ?: return

        resultsManager.setLoading(true)

        searchEngine.search(buildQuery(searchView.query.toString(), category)) { indexResult ->
            val results = (indexResult as? ResolvedQueryResult)?.matching.orEmpty()
            resultsManager.onCategoryResults(category, indexResult.index, results)
        }
    }

    /**
     * Records the current text in history, then asks the coordinator for the result's user info;
     * the callback sends the result category's userInfo under category and that info under item.
     */
    private fun onSearchResultSelected(result: SearchResult) {
        searchView?.apply {
            clearFocus()
            val query = this.query.toString()
            historyPresenter.addQuery(QueryItem(query))
            searchEngine.getUserInfoFor(result) {
                listener?.onDataReceived(
                    mapOf(
                        "category" to result.category.userInfo,
                        "item" to it
                    )
                )
            }
        }
    }

    /**
     * An explicit category wins; otherwise option category ids are resolved against the
     * configuration, so ids [a, x] with configured a and b give [a]. With no option ids or no
     * configuration, the query has no categories.
     */
    private fun buildQuery(query: String, category: SearchCategory?) = SearchQuery(
        query = query,
        categories = *(category?.let { arrayOf(it) } ?:
            options.categories?.mapToCategories(configuration?.categories)?.toTypedArray()
            ?: arrayOf())
    )

    /**
     * Setting the text fires onQueryTextChange and, with submit true, onQueryTextSubmit; ?: Unit
     * keeps the return type Unit when no view is attached.
     */
    private fun setCurrentQuery(suggestion: String) = searchView?.setQuery(suggestion, true) ?: Unit

    override fun applySkin(skin: SkinConfig) {
        delegate?.applySkin(skin)
    }

    /**
     * Reports enabled when no delegate is set.
     */
    override val isEnabled: Boolean get() = delegate?.isEnabled ?: true
    override fun onLayout(view: View, width: Int, height: Int) {
        delegate?.onLayout(view, width, height)
    }

    override fun onViewAttached(view: View) {
        delegate?.onViewAttached(view)

        // The views must be looked up before setupSearchView, which returns early without
        // searchView.
        searchView = view.findViewById(IdRes.lSearchView)
        queryEditText = searchView?.findViewById(androidx.appcompat.R.id.search_src_text)
        // the built-in close button loses its default behaviour
        val closeButton = searchView?.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
        closeButton?.setOnClickListener(EmptyClickListener)
        // An image view with IdRes.lImageView takes over clearing when present; otherwise the
        // close button, stripped of its default action above, receives the clear logic.
        clearIcon = view.findViewById<ImageView>(IdRes.lImageView) ?: closeButton
        setupSearchView()
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit to the default SearchView handling, since searching is
        // done on text changes.
        return false
    }

    override fun onQueryTextChange(query: String?): Boolean {
        // Null, empty or whitespace-only text, such as "  ", shows history and clears the results
        // instead of searching.
        if (query == null || query.isBlank()) {
            categoryBar.hideCategories()
            historyPresenter.show()
            resultsManager.clear()
        } else {
            categoryBar.showCategories()
            historyPresenter.hide()
            resultsManager.setLoading(true)

            // AllCategory.ALL is sent as no category, so buildQuery falls back to the option
            // categories.
            searchEngine.search(buildQuery(query,
                categoryBar.selectedCategory.takeUnless { it == AllCategory.ALL }),
                resultsManager::onQueryResult)
        }

        return true
    }

    /**
     * Passes the last saved field state, which is null if saveState never ran, and refreshes the
     * history list.
     */
    fun restoreState() {
        queryEditText?.onRestoreInstanceState(savedState)
        historyPresenter.refreshResults()
    }

    fun saveState() {
        savedState = queryEditText?.onSaveInstanceState()
    }

    fun applyConfiguration(searchConfiguration: SearchConfiguration) {
        // The coordinator and the stored configuration are updated even without a view, while the
        // view part below runs only once searchView exists.
        searchEngine.updateConfiguration(searchConfiguration)
        configuration = searchConfiguration

        searchView?.apply {
            // Option ids pick and order the categories; without them, all configured categories
            // are shown.
            val categories = options.categories?.mapToCategories(searchConfiguration.categories)
                ?: searchConfiguration.categories
            categoryBar.setCategories(categories)

            // With exactly one category, the hint names that category's title.
            if (categories.count() == 1) {
                queryHint = view.context.getString(StringRes.searchHintInCategory, categories.first().title)
            }

            // A default id not found in the configuration makes toCategory throw; all categories are then selected.
            categoryBar.selectCategory(options.defaultCategory?.let { defaultCategory ->
                runCatching { defaultCategory.toCategory(searchConfiguration.categories) }.getOrDefault(AllCategory.ALL)
            })
        }
    }
}
