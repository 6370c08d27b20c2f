/*
 * Binds a tab bar to a pager of search-result pages, so that each category in the adapter's list
 * gets a tab, and tracks which category is currently shown. Tab taps move the pager. Page changes
 * record the selected category, ask the results manager to refresh it, then update the tab
 * indicator. Callers feed categories in through setCategories and switch visibility with
 * showCategories and hideCategories.
 */
package com.lanritec.mobileclient.lib.callbacks.category

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lanritec.mobileclient.lib.search.SearchCategory
import com.lanritec.mobileclient.lib.callbacks.viewmodel.SearchResultsManager

internal class CategoryBarController(view: View,
                                     lifecycleOwner: LifecycleOwner,
                                     viewModelProvider: ViewModelProvider,
                                     private val resultsManager: SearchResultsManager) {

  /**
   * Views are looked up once at construction, so the given view must already contain all three
   * ids.
   */
  private val categoriesBar: TabLayout = view.findViewById(com.lanritec.mobileclient.lib.R.id.category_tabs)
  private val categoriesSeparator: View = view.findViewById(com.lanritec.mobileclient.lib.R.id.category_tabs_separator)
  private val resultsContainer: ViewPager = view.findViewById(com.lanritec.mobileclient.lib.R.id.sdk_results_pager)

  private val adapter = CategoryPagerAdapter(lifecycleOwner, viewModelProvider, resultsManager)

  /**
   * Set only by the page-change listener, so it stays null until the pager first reports a
   * selected page.
   */
  var selectedCategory: SearchCategory? = null
    private set

  /**
   * Tabs drive the pager through the tab listener, and the pager drives selection through the
   * custom page listener; setupWithViewPager then fills the tabs from the adapter's page titles.
   */
  init {
    categoriesBar.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(resultsContainer))
    resultsContainer.addOnPageChangeListener(createPageChangeListener())
    resultsContainer.adapter = adapter
    categoriesBar.setupWithViewPager(resultsContainer)
  }

  private fun createPageChangeListener() = object : TabLayout.TabLayoutOnPageChangeListener(categoriesBar) {
    override fun onPageSelected(position: Int) {
      // Position indexes the adapter's list, not the list given to setCategories: for categories A
      // and B the list is ALL, A, B, so position 2 selects B.
      adapter.categories[position].run {
        selectedCategory = this
        resultsManager.onCategoryRefresh(this)
      }
      // The super call keeps the tab indicator in step with the selected page.
      super.onPageSelected(position)
    }
  }

  fun hideCategories() {
    categoriesBar.visibility = View.GONE
    categoriesSeparator.visibility = View.GONE
    resultsContainer.visibility = View.GONE
  }

  fun selectCategory(category: SearchCategory?) {
    category?.let {
      // Moves the pager to the category's index in the adapter list; a null category leaves the
      // page unchanged.
      resultsContainer.currentItem = adapter.categories.indexOf(it)
    }
  }

  fun showCategories() {
    // With one entry the adapter holds a single page, so the tabs are hidden while the separator
    // and pager still show.
    categoriesBar.visibility = if (adapter.categories.size > 1) View.VISIBLE else View.GONE
    categoriesSeparator.visibility = View.VISIBLE
    resultsContainer.visibility = View.VISIBLE
  }

  fun setCategories(categories: List<SearchCategory>) {
    // The adapter adds the ALL entry when more than one category is given, so the pager can show
    // one more page than this list has.
    adapter.categories = categories
  }
}
