/*
 * Shows past search results as one section of a SectionedAdapter, with its own header, empty and
 * item layouts. setItems wraps each result in a QueryItem. bindItem fills a row with icon, title
 * and an optional subtitle, and a tap hands that row's QueryItem to the presenter's dispatchClick.
 * setItems does not notify any adapter, so new items appear only once the owning adapter is told
 * of the change.
 */
package com.lanritec.mobileclient.lib.s.sections

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanritec.mobileclient.lib.IdRes
import com.lanritec.mobileclient.lib.LayoutRes
import com.lanritec.mobileclient.lib.StringRes
import com.lanritec.mobileclient.lib.callbacks.category.loadIconInto
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult

internal class HistorySection(private val historyPresenter: SearchHistoryPresenter) : Section(LayoutRes.history_item, LayoutRes.history_header, LayoutRes.history_empty) {

    /**
     * Indexed by the item position SectionedAdapter passes in, which already excludes the header
     * row.
     */
    private var items: List<QueryItem<SearchResult>> = emptyList()

    override fun bindHeader(holder: RecyclerView.ViewHolder) {
        with(holder as HeaderViewHolder) {
            titleView.setText(StringRes.history_header_title)
        }
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewHolder = holder as ItemViewHolder
        val item = items[position]
        item.value.category.loadIconInto(itemViewHolder.image)
        // The click listener is set on the title's parent layout, not on the holder's item view.
        itemViewHolder.apply {
            title.text = item.value.title
            // The subtitle is hidden when the description is null or blank, so those rows show
            // only a title.
            subtitle.visibility = if (item.value.description.isNullOrBlank()) View.GONE else View.VISIBLE
            subtitle.text = item.value.description
            (title.parent as ViewGroup).setOnClickListener { historyPresenter.dispatchClick(item) }
        }
    }


    override fun createItemViewHolder(view: View) = ItemViewHolder(view)

    override fun createHeaderViewHolder(view: View) = HeaderViewHolder(view)

    override fun createEmptyViewHolder(view: View) = EmptyViewHolder(view)

    /**
     * Counts item rows only; Section adds the header or empty row on top of this.
     */
    override val itemCount: Int get() = items.size

    fun setItems(value: List<SearchResult>) {
        items = value.map { QueryItem(it) }
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = itemView.findViewById<ImageView>(IdRes.history_item_image)
        val title = itemView.findViewById<TextView>(IdRes.history_item_title)
        val subtitle = itemView.findViewById<TextView>(IdRes.history_item_subtitle)
    }
}
