package com.lanritec.mobileclient.lib.list

import android.database.Cursor
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.sdk.fonts.IconDrawable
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
        // attachToRoot is false because the RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
        // The view holder finds SWIPELEFT actions by index in the start row and SWIPERIGHT ones in
        // reverse order in the end row.
        listConfiguration?.actions?.let { actions ->
            val startActions = view.findViewById<LinearLayout>(R.id.list_item_actions_start)
            actions[ListAction.Type.SWIPELEFT]?.forEach { startActions.addView(createActionView(startActions, it)) }
            val endActions = view.findViewById<LinearLayout>(R.id.list_item_actions_end)
            // Added back to front, so the first SWIPERIGHT action ends up at the far end of the
            // row.
            actions[ListAction.Type.SWIPERIGHT]?.asReversed()?.forEach { endActions.addView(createActionView(endActions, it)) }
        }
        // Skin colours are applied once per holder, not on every bind.
        return ListItemViewHolder(view, listConfiguration?.actions, listener).also { applySkin(it) }
    }

    /**
     * A button for one row action: its icon above its label. The label is also the view's action
     * tag, which marks the "Follow" action.
     */
    private fun createActionView(parent: ViewGroup, action: ListAction): View {
        val context = parent.context
        // 16 dp in pixels, truncated: 48 at density 3.0 and 24 at density 1.5.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER
            setPadding(padding, 0, padding, 0)
            text = action.label
            action.icon?.let { icon ->
                setCompoundDrawablesWithIntrinsicBounds(null, IconDrawable(context, icon), null, null)
            }
            // The tag is the label rather than the action object, so two actions with the same
            // label cannot be told apart by it.
            setTag(R.id.list_item_action, action.label)
            isClickable = true
        }
    }

    /**
     * Reads ahead: moving the cursor over the next page of rows after the last bound one loads them
     * into the cursor window before they are scrolled into view.
     */
    inner class Paging {
        fun prefetch() {
            // Locks the adapter, as binding does, so the cursor is not moved during a bind.
            synchronized(this@ListItemCursorAdapter) {
                // Does nothing before the first bind or once the cursor is closed.
                val cursor = boundCursor?.takeUnless { it.isClosed } ?: return
                // Clamped to the last row. With the last bound row at 30 of 60 rows, the target is
                // min(80, 59) = 59. With 20 rows and the last bound row at 19, the target is 19,
                // which is not ahead, so the cursor stays put.
                val target = minOf(lastBoundPosition + PAGE_SIZE, cursor.count - 1)
                if (target > lastBoundPosition) {
                    cursor.moveToPosition(target)
                }
            }
        }
    }

    /**
     * Paging reads boundCursor and lastBoundPosition only when prefetch runs, not while this
     * property is being initialised.
     */
    val paging = Paging()

    private var boundCursor: Cursor? = null
    /**
     * -1 matches a cursor positioned before its first row.
     */
    private var lastBoundPosition = -1

    override fun bindView(view: ListItemViewHolder, cursor: Cursor?) {
        cursor ?: return
        boundCursor = cursor
        lastBoundPosition = cursor.position
        // Column 0, the rowid, is not read here.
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
        // Without a content format, or without a skin container for it, the views keep their
        // layout colours.
        val style = skin?.containers?.get(ContainerFormat.Key(format))?.content ?: return
        style.colorInt?.let { color ->
            holder.titleView.setTextColor(color)
            holder.descriptionView.setTextColor(color)
        }
        style.backgroundColorInt?.let { holder.itemView.setBackgroundColor(it) }
    }

    companion object {
        /** Rows read ahead by one prefetch. */
        private const val PAGE_SIZE = 50
    }
}
