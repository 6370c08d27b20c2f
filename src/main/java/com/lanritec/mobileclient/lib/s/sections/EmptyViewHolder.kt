/*
 * Plain view holder with no fields, used for a section's empty-state layout.
 */
package com.lanritec.mobileclient.lib.s.sections

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
