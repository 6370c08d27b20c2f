/*
 * View holder for a section header; it looks up the title TextView once, at construction, so
 * binding only sets the text.
 */
package com.lanritec.mobileclient.lib.s.sections

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanritec.mobileclient.lib.IdRes

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val titleView: TextView = view.findViewById(IdRes.sectionTitle)

}
