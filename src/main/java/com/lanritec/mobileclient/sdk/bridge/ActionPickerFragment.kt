/*
 * Shows a dialog listing titled actions with optional icons and returns the tapped one as the
 * picker's result. create packs an optional header and the items into the fragment arguments.
 * onCreateView shows the header only when one was given. onViewCreated reads the items back and
 * hands them to ActionItemAdapter, whose rows call finishWithResult on tap. Items are Parcelable
 * so they can be kept in the arguments Bundle, and WebActionItem adds a JavaScriptValue payload,
 * with parseList building such items from a script-supplied list.
 */
package com.lanritec.mobileclient.sdk.bridge

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanritec.mobileclient.sdk.R
import com.lanritec.mobileclient.sdk.fonts.IconDrawable
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.utils.PickerDialogFragment

class ActionPickerFragment : PickerDialogFragment<ActionPickerFragment.ActionSheetItem>(){
    private val tag = "ActionPickerFragment"

    companion object {
        private const val HEADER_KEY = "header_key"
        private const val ITEMS_KEY = "items_key"

        /**
         * Items are copied into an ArrayList because the Bundle stores a parcelable ArrayList. A
         * null header is stored as absent, so onCreateView leaves the header view as the layout
         * defines it.
         */
        fun create(header: String? = null, actionSheetItems: List<ActionSheetItem>): ActionPickerFragment {
            val f = ActionPickerFragment()
            val args = Bundle()
            args.putString(HEADER_KEY, header)
            args.putParcelableArrayList(ITEMS_KEY, ArrayList<ActionSheetItem>(actionSheetItems))
            f.arguments = args
            return f
        }
    }

    override fun buildPickerContent(): String {
        return tag
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.action_picker, container, false)
        arguments?.getString(HEADER_KEY)?.let {
            val headerView = view.findViewById<TextView>(R.id.header)
            headerView.text = it
            headerView.visibility = View.VISIBLE
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.list)?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            // A missing items list yields an adapter with zero rows. The tapped item, including a
            // WebActionItem subclass, is passed unchanged to finishWithResult.
            it.adapter = ActionItemAdapter(arguments?.getParcelableArrayList<ActionSheetItem>(ITEMS_KEY)) { item ->
                finishWithResult(item)
            }
        }
    }

    private class ActionItemViewHolder(private val view: View, val listener: (ActionSheetItem) -> Unit) : RecyclerView.ViewHolder(view) {
        /**
         * hideIcon is decided once for the whole list, not per row, so a row without an icon still
         * keeps its icon view (cleared) when any other item has one.
         */
        fun bind(actionSheetItem: ActionSheetItem, hideIcon: Boolean) {
            //determine display fields
            view.findViewById<ImageView>(R.id.icon).also {
                if (hideIcon) {
                    it.visibility = View.GONE
                } else {
                    // A null icon clears the image view, so a recycled row does not keep an
                    // earlier row's drawable.
                    it.setImageDrawable(actionSheetItem.icon?.let { icon -> IconDrawable(view.context, icon) })
                }
            }
            view.findViewById<TextView>(R.id.title).also {
                it.text = actionSheetItem.title
            }

            // The listener is set again on every bind, so a recycled row reports the item it
            // currently shows.
            view.setOnClickListener {
                listener(actionSheetItem)
            }
        }
    }

    private class ActionItemAdapter(private val items: List<ActionSheetItem>?, private val listener: (ActionSheetItem) -> Unit) : RecyclerView.Adapter<ActionItemViewHolder>() {
        /**
         * Computed once from the initial list: if no item has a non-blank icon, every row hides
         * its icon view. For icons [null, " "] this is false, and for [null, "star"] it is true.
         */
        private val hasIcons: Boolean = items?.any { !it.icon.isNullOrBlank() } ?: false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionItemViewHolder {
            val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.menu_item, parent, false)

            return ActionItemViewHolder(view, listener)
        }

        override fun getItemCount() = items?.size ?: 0

        override fun onBindViewHolder(holder: ActionItemViewHolder, position: Int) {
            // items is non-null whenever getItemCount is above zero, so this null check only
            // satisfies the nullable type.
            items?.get(position)?.let {
                holder.bind(it, !hasIcons)
            }
        }

    }

    open class ActionSheetItem(val title: String, val icon: String?) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The order written here is what createFromParcel reads back: title, then icon, which may
         * be null.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
            parcel.writeString(icon)
        }


        companion object CREATOR : Parcelable.Creator<ActionSheetItem> {
            override fun createFromParcel(parcel: Parcel): ActionSheetItem {
                // A null title read from the parcel becomes an empty string so the non-null title
                // property holds.
                val title = parcel.readString()?: ""
                val icon = parcel.readString()

                return ActionSheetItem(title, icon)
            }

            override fun newArray(size: Int): Array<out ActionSheetItem?> {
                return arrayOfNulls(size)
            }

        }

    }

    class WebActionItem(title: String, icon: String?, val userInfo: JavaScriptValue) : ActionSheetItem(title, icon) {
        /**
         * Appends userInfo after the parent's title and icon, so this class's CREATOR must read
         * all three in that order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            super.writeToParcel(parcel, flags)
            parcel.writeParcelable(userInfo, flags)
        }


        companion object CREATOR : Parcelable.Creator<WebActionItem> {
            override fun createFromParcel(parcel: Parcel): WebActionItem {
                val title = parcel.readString()?: ""
                val icon = parcel.readString()
                // A missing userInfo falls back to the undefined JavaScript value rather than
                // null.
                val userInfo = parcel.readParcelable<JavaScriptValue>(JavaScriptValue::class.java.classLoader)?: JavaScriptValue.CREATOR.undefinedValue()

                return WebActionItem(title, icon, userInfo)
            }

            override fun newArray(size: Int): Array<out WebActionItem?> {
                return arrayOfNulls(size)
            }

            /**
             * Keeps only map entries whose "title" is a non-blank string. icon is taken only if it
             * is a string, and userInfo is wrapped whatever its type. For example [{title: "Copy",
             * userInfo: 5}, {title: " "}, "x"] yields a single item titled Copy with a null icon.
             */
            fun parseList(value: JavaScriptValue): List<WebActionItem> {
                val list = value.asList()
                val result = list.mapNotNull { item ->
                    if (item is Map<*, *>) {
                        val title = item["title"] as? String
                        val icon = item["icon"] as? String
                        val userInfo = JavaScriptValue.fromAny(item["userInfo"])
                        return@mapNotNull title?.takeIf { it.isNotBlank() }?.let {
                            WebActionItem(it, icon, userInfo)
                        }
                    }

                    return@mapNotNull null
                }

                return result
            }

        }

    }
}
