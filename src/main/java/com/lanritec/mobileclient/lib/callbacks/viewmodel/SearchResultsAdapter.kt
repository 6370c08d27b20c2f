/*
 * Shows search results in a RecyclerView, one row per SearchResult with its title, description and
 * category icon. ListAdapter compares each submitted list with DiffCallback, so only rows that
 * changed are bound again. A tap on a row passes that row's result to the selection handler given
 * to the constructor.
 */
package com.lanritec.mobileclient.lib.callbacks.viewmodel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lanritec.mobileclient.lib.IdRes
import com.lanritec.mobileclient.lib.LayoutRes
import com.lanritec.mobileclient.lib.callbacks.category.loadIconInto
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult

internal class SearchResultsAdapter(private val selectionHandler: (SearchResult) -> Unit) : ListAdapter<SearchResult, SearchResultsAdapter.ResultViewHolder>(SearchResultsAdapter.DiffCallback) {

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val result = getItem(position)
        holder.title.text = result.title
        holder.description.text = result.description
        // When loadIconInto yields null, the image is cleared, so a recycled row never keeps the
        // icon of the result it showed before.
        result.category.loadIconInto(holder.image) ?: holder.image.setImageDrawable(null)

        // The listener captures the result bound now and is replaced on every rebind, so a reused
        // row always reports the result it currently shows.
        holder.root.setOnClickListener { selectionHandler.invoke(result) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val resultView = LayoutInflater.from(parent.context).inflate(LayoutRes.search_result_item, parent, false)
        return ResultViewHolder(resultView)
    }

    class ResultViewHolder(resultView: View) : RecyclerView.ViewHolder(resultView) {
        val root: View = resultView
        val image: ImageView = resultView.findViewById(IdRes.search_result_image)
        val title: TextView = resultView.findViewById(IdRes.search_result_title)
        val description: TextView = resultView.findViewById(IdRes.search_result_description)
    }

    companion object DiffCallback : DiffUtil.ItemCallback<SearchResult>() {
        /**
         * Two entries count as the same item only when they are equal. Only for such pairs are
         * contents then judged, by title, description and category, the three fields a row
         * displays.
         */
        override fun areItemsTheSame(oldItem: SearchResult, newItem: SearchResult) = oldItem == newItem

        override fun areContentsTheSame(oldItem: SearchResult, newItem: SearchResult) = oldItem.title == newItem.title &&
                oldItem.description == newItem.description && oldItem.category == newItem.category
    }
}
