/*
 * Base for one block of SectionedAdapter rows: a header, then either its items or a single
 * empty-state row, each built from its own layout and holder factory.
 */
package com.lanritec.mobileclient.lib.s.sections

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class Section(val itemLayout: Int, val headerLayout: Int, val emptyLayout: Int) {

    abstract val itemCount: Int

    val isEmpty: Boolean get() = itemCount == 0

    /**
     * Header plus items, or header plus the empty row: 3 items give 4 rows, and none gives 2.
     */
    val sectionSize: Int get() = if (isEmpty) itemCount + 2 else itemCount + 1

    open fun bindHeader(holder: RecyclerView.ViewHolder) {}

    open fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {}

    abstract fun createItemViewHolder(view: View): RecyclerView.ViewHolder

    abstract fun createHeaderViewHolder(view: View): RecyclerView.ViewHolder

    abstract fun createEmptyViewHolder(view: View): RecyclerView.ViewHolder
}
