/*
 * Section of the search history list that shows recent query phrases, each as a swipe-revealable
 * row with a remove button. The presenter pushes a new list in through setItems and then refreshes
 * the outer sectioned adapter itself. Row taps and remove taps go back to the presenter, which
 * updates the store and pushes the new list again.
 */
package com.lanritec.mobileclient.lib.s.sections

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanritec.mobileclient.lib.IdRes
import com.lanritec.mobileclient.lib.LayoutRes
import com.lanritec.mobileclient.lib.StringRes
import com.lanritec.mobileclient.lib.list.swipereveallayout.SwipeRevealHelper
import com.lanritec.mobileclient.lib.list.swipereveallayout.SwipeRevealLayout

internal class HistoryAdapter(private val presenter: SearchHistoryPresenter) :
        Section(LayoutRes.historyQueryItem, LayoutRes.historySectionHeader, LayoutRes.historySectionEmpty) {

    /**
     * Tracks the swipe layouts of bound rows, each registered under its query text in bindItem.
     */
    private val swipeHelper: SwipeRevealHelper = SwipeRevealHelper()

    private var items: List<QueryItem<String>> = emptyList()

    /**
     * Row count reported to the section; zero when no phrases are stored.
     */
    override val itemCount: Int get() = items.size

    override fun createHeaderViewHolder(view: View): HeaderViewHolder {
        return HeaderViewHolder(view)
    }

    override fun bindHeader(holder: RecyclerView.ViewHolder) {
        val vh = holder as HeaderViewHolder
        vh.titleView.setText(StringRes.recentPhrasesTitle)
    }

    override fun createItemViewHolder(view: View): RecentQueryItemView {
        return RecentQueryItemView(view)
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as RecentQueryItemView
        val item = items[position]
        // The row's root view must be a SwipeRevealLayout or this cast throws; the query text is
        // the key handed to the helper.
        swipeHelper.addLayout(vh.itemView as SwipeRevealLayout, item.value)
        vh.queryView.text = item.value

        // Both listeners capture this item and are set again on every bind, so a recycled row
        // never acts on the query it showed before.
        vh.removeView.setOnClickListener { presenter.removeQuery(item) }
        (vh.queryView.parent as ViewGroup).setOnClickListener { presenter.dispatchClick(item) }
    }

    override fun createEmptyViewHolder(view: View): EmptyViewHolder {
        return EmptyViewHolder(view)
    }

    /**
     * Only replaces the list and does not notify; SearchHistoryPresenter refreshes the outer
     * adapter after each call.
     */
    fun setItems(items: List<QueryItem<String>>) {
        this.items = items
    }

    class RecentQueryItemView(view: View) : RecyclerView.ViewHolder(view) {
        val queryView: TextView = view.findViewById(IdRes.query)
        val removeView: TextView = view.findViewById(IdRes.remove)
    }

}
