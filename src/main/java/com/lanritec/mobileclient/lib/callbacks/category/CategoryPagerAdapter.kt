/*
 * Supplies one page per search category to a ViewPager. Each page is a freshly inflated layout
 * wrapped in a presenter for that category. The presenter is the key the pager tracks, so view
 * matching and removal go through its view. Result selection and refresh requests from every page
 * are forwarded to the one shared results manager.
 */
package com.lanritec.mobileclient.lib.callbacks.category

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import com.lanritec.mobileclient.lib.search.SearchCategory
import com.lanritec.mobileclient.lib.callbacks.viewmodel.SearchResultsAdapter
import com.lanritec.mobileclient.lib.callbacks.viewmodel.SearchResultsManager
import com.lanritec.mobileclient.lib.callbacks.viewmodel.SearchResultsPresenter

internal class CategoryPagerAdapter(private val lifecycleOwner: LifecycleOwner,
                                    private val viewModelProvider: ViewModelProvider,
                                    private val resultsManager: SearchResultsManager) : PagerAdapter() {

  /**
   * Never empty: empty input gives ALL alone, a single category is used as is, and categories A
   * and B become ALL, A, B.
   */
  var categories: List<SearchCategory> = listOf(AllCategory.ALL)
    set(value) {
      field = when (value.size) {
        0 -> listOf(AllCategory.ALL)
        1 -> value
        else -> listOf<SearchCategory>(AllCategory.ALL) + value
      }
      // Pages already instantiated are rebuilt, since getItemPosition reports them as gone.
      notifyDataSetChanged()
    }

  /**
   * Only presenters count as page keys, matched by the view they wrap.
   */
  override fun isViewFromObject(view: View, obj: Any) = obj is SearchResultsPresenter && obj.view == view

  override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    if (obj is SearchResultsPresenter) {
      container.removeView(obj.view)
    }
  }

  override fun getCount() = categories.size

  /**
   * No page survives a data change, so a presenter built for an old category list is never reused.
   */
  override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

  override fun getPageTitle(position: Int): CharSequence? = categories[position].title

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    // Inflated without attaching and then added by hand; destroyItem removes it again, so the
    // container holds only live pages.
    val view = LayoutInflater.from(container.context).inflate(com.lanritec.mobileclient.lib.R.layout.sdk_core_category_pager_item, container, false)
    container.addView(view)

    // Each page gets its own results adapter, and both callbacks are bound references to the same
    // manager.
    return SearchResultsPresenter(view,
            lifecycleOwner,
            viewModelProvider,
            categories[position],
            SearchResultsAdapter(resultsManager::onResultSelected),
            resultsManager::onCategoryRefresh)
  }
}
