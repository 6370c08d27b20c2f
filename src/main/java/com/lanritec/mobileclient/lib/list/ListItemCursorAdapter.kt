package com.lanritec.mobileclient.lib.list

import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.sdk.skin.ContainerFormat
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.sdk.skin.backgroundColorInt
import com.lanritec.mobileclient.sdk.skin.colorInt

/**
 * Shows the rows of a list cursor. The cursor columns are rowid, title, description, status, icon,
 * user_info (the row's JSON, or NULL when it is looked up later) and the key that looks the row up.
 * Rows take the colours of the skin's container named by the list's content format.
 */
internal class ListItemCursorAdapter(
    private val skin: SkinConfig?,
    private val listConfiguration: ListConfiguration?,
    private val listener: (ListAction.Type, Int, ListItem, Any?, View?) -> Unit
) : BaseCursorAdapter<ListItemViewHolder>(null) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
        return ListItemViewHolder(view, listConfiguration?.actions, listener).also { applySkin(it) }
    }

    override fun bindView(view: ListItemViewHolder, cursor: Cursor?) {
        cursor ?: return
        view.bind(
            ListItem(
                title = cursor.getString(1),
                description = cursor.getString(2),
                status = cursor.getString(3),
                icon = cursor.getString(4),
                value = cursor.getString(5),
                userInfoKey = cursor.getString(6)
            )
        )
    }

    private fun applySkin(holder: ListItemViewHolder) {
        val format = listConfiguration?.content?.format ?: return
        val style = skin?.containers?.get(ContainerFormat.Key(format))?.content ?: return
        style.colorInt?.let { color ->
            holder.titleView.setTextColor(color)
            holder.descriptionView.setTextColor(color)
        }
        style.backgroundColorInt?.let { holder.itemView.setBackgroundColor(it) }
    }
}
