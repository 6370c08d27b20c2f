/*
 * Extends the title header with a search field. The field's text is preset from the optional
 * provider, and gaining focus collapses the enclosing app bar.
 */
package com.lanritec.mobileclient.web.layout.header

import android.view.View
import androidx.appcompat.widget.SearchView
import com.google.android.material.appbar.AppBarLayout
import com.lanritec.mobileclient.web.IdRes

internal class SearchHeader(title: String?,
                   private val queryHint: String?,
                   private val queryListener: SearchView.OnQueryTextListener?,
                   private val hintProvider : (() -> String?)? = null ):
    TitleHeader(title) {

    var searchView: SearchView? = null
        private set

    override fun onViewAttached(view: View) {
        super.onViewAttached(view)
        searchView = view.findViewById(IdRes.searchView)
        searchView?.run {
            // The listener is detached while the query is preset, so setQuery does not report that
            // text to queryListener. A missing provider or a null result gives an empty query.
            setOnQueryTextListener(null)
            val queryText : String = hintProvider?.invoke() ?: ""
            setQuery(queryText, false)
            setOnQueryTextListener(queryListener)
            setQueryHint(queryHint)
            // Only gaining focus collapses the bar, and only when the header's parent is an
            // AppBarLayout.
            setOnQueryTextFocusChangeListener { _, isFocused ->
                (view.parent as? AppBarLayout)?.run {
                    if (isFocused) this else null
                }?.setExpanded(false)
            }
        }
    }
}
