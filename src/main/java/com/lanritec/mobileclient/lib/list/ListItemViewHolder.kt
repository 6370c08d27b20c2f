/*
 * Binds a ListItem to a row view and routes taps to one listener, passing action type, index,
 * item, user info and a follow view. bind fills texts and icon, then wires a row click to CLICK,
 * start buttons to SWIPELEFT actions and end buttons to SWIPERIGHT actions in reverse order. If
 * any button carries the "Follow" tag, a SwipeListener is attached that reports TOUCHDOWN when the
 * swipe layout unlocks, and that path requires the row view to be a SwipeRevealLayout.
 */
package com.lanritec.mobileclient.lib.list

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.list.swipereveallayout.SwipeRevealLayout
import com.lanritec.mobileclient.lib.list.swipereveallayout.SwipeRevealListener
import com.lanritec.mobileclient.sdk.fonts.IconDrawable
import com.lanritec.mobileclient.sdk.log.Logger

internal class ListItemViewHolder(
    private val view: View,
    private val actions: Map<ListAction.Type, List<ListAction>>?,
    val listener: (ListAction.Type, Int, ListItem, Any?, View?) -> Unit
) : RecyclerView.ViewHolder(view) {

    val imageView: ImageView =
        view.findViewById(R.id.list_item_image)
    val titleView: TextView =
        view.findViewById(R.id.list_item_title)
    val descriptionView: TextView =
        view.findViewById(R.id.list_item_description)
    val statusView: TextView =
        view.findViewById(R.id.list_item_status)
    val startActions: LinearLayout =
        view.findViewById(R.id.list_item_actions_start)
    val endActions: LinearLayout =
        view.findViewById(R.id.list_item_actions_end)

    fun bind(item: ListItem) {

        // A null icon clears the drawable, so a recycled row does not keep the previous item's
        // image.
        imageView.setImageDrawable(item.icon?.let { IconDrawable(view.context, it) })
        titleView.text = item.title
        descriptionView.text = item.description
        // Status is hidden when null or empty.
        statusView.isVisible = item.status.isNullOrEmpty().not()
        statusView.text = item.status

        (titleView.parent as ViewGroup).setOnClickListener {
            // Row clicks pass index -1 and the first CLICK action's user info, or null if there is
            // none.
            listener.invoke(ListAction.Type.CLICK, -1,
                item, actions?.get(ListAction.Type.CLICK)?.firstOrNull()?.userInfo, null)
        }

        // The click lambdas capture this var and read it at click time, so every button passes the
        // last "Follow"-tagged child found in either container.
        var followView: View? = null

        startActions.children.forEachIndexed { index, view ->
            if(view.getTag(R.id.list_item_action) == "Follow") {
                followView = view
            }
            view.setOnClickListener {
                // The child index selects the action directly, so the second start button gets the
                // SWIPELEFT list's element at index 1.
                listener.invoke(ListAction.Type.SWIPELEFT, index,
                    item, actions?.get(ListAction.Type.SWIPELEFT)?.get(index)?.userInfo, followView)
            }
        }
        endActions.children.forEachIndexed { index, view ->
            if(view.getTag(R.id.list_item_action) == "Follow") {
                followView = view
            }
            view.setOnClickListener {
                // End buttons map in reverse: with three SWIPERIGHT actions, button 0 gets the
                // action at index 2 and button 2 gets the one at index 0.
                listener.invoke(ListAction.Type.SWIPERIGHT, index,
                    item, actions?.get(ListAction.Type.SWIPERIGHT)?.asReversed()?.get(index)?.userInfo, followView)
            }
        }

        // A swipe listener is set only when a follow button exists.
        followView?.let {
            (itemView as SwipeRevealLayout).setSwipeListener(
                SwipeListener(
                    item,
                    it,
                    listener
                )
            )
        }
    }

    /**
     * Only lock changes are handled; the slide, open and drag callbacks do nothing.
     */
    class SwipeListener(
        private val item: ListItem,
        private val itemView: View?,
        private val listener: (ListAction.Type, Int, ListItem, Any?, View?) -> Unit
    ) : SwipeRevealListener {
        override fun onSlide(view: SwipeRevealLayout, slideOffset: Float) {
        }

        override fun onOpened(view: SwipeRevealLayout) {
        }

        override fun onDragStateChanged(view: SwipeRevealLayout, state: Int) {
        }

        override fun onLockChanged(locked: Boolean) {
            // Unlocking reports TOUCHDOWN with index -1, no user info and the follow button.
            if (!locked) {
                Logger.debug("ListItemSwipeListener", "onTouchDown invoked")
                listener.invoke(ListAction.Type.TOUCHDOWN, -1, item, null, itemView)
            }
        }

        companion object {
        }
    }

    companion object {
        var textFont: IconDrawable? = null
        var iconFont: IconDrawable? = null
    }
}
