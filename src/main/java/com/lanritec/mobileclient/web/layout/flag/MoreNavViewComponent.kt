/*
 * Shows, in a view that slides in, the navigation items that come after a given index, and lets
 * the user switch tab to one of them. start stores initialIndex from its configuration map.
 * onViewCreated then reads LayoutStateViewModel's state, builds skin colors, styles the
 * RecyclerView with a divider and sets a MoreNavAdapter over the trailing items. The adapter is
 * set only if start has stored an index before onViewCreated runs. A row click calls the
 * presenter's switchTab with the row's itemId and then onDestroy.
 */
package com.lanritec.mobileclient.web.layout.flag

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import androidx.transition.Transition
import com.lanritec.mobileclient.sdk.components.ComponentContainer
import com.lanritec.mobileclient.sdk.components.ComponentId
import com.lanritec.mobileclient.sdk.components.ComponentLifecycle
import com.lanritec.mobileclient.sdk.components.ComponentSpec
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.fonts.IconDrawable
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.skin.MenuFormat
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.sdk.skin.backgroundColorInt
import com.lanritec.mobileclient.sdk.skin.colorInt
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.sdk.utils.color.ColorUtils
import com.lanritec.mobileclient.web.R
import com.lanritec.mobileclient.web.layout.LayoutStateViewModel
import com.lanritec.mobileclient.web.layout.PortalLayout
import com.lanritec.mobileclient.web.layout.provider.NavigationItems

class MoreNavViewComponent(
    owner: ComponentContainer,
    activity: FragmentActivity?
) : ViewComponent(owner, activity) {
    companion object {}

    /**
     * -1 means no index was configured; onViewCreated then logs a warning and leaves the list
     * without an adapter.
     */
    private var initialIndex = -1

    private var recyclerView: RecyclerView? = null

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.more_nav, parent, false)
    }

    override fun onStart() {
        super.onStart()
        EventBus.dispatch(FlagState(false))
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Without a context nothing is set up, not even the FlagState(true) dispatch below.
        val context = context ?: return Logger.error("MoreNavViewComponent", "Context not available")
        EventBus.dispatch(FlagState(true))

        recyclerView = view.findViewById(R.id.recycler_view)

        //set custom header (hidden) and enable navigation automatic state change
        this.header = Header(true)
        // With a RecyclerScrollChecker as parent, the navigation's isEnabled follows whether the
        // list content can scroll.
        this.navigation = Navigation(null).apply {
            parent = RecyclerScrollChecker(recyclerView)
        }

        //get layout data
        val layoutState = ViewModelProvider(context).get(LayoutStateViewModel::class.java).state.value
        // Each color falls back to a resource color when the skin or its bottom-navigation styles
        // are missing.
        val colors = MoreNavColors(layoutState?.skin, context)

        val rv = recyclerView
        if (rv != null) {
            rv.layoutManager = LinearLayoutManager(context)
            rv.setBackgroundColor(colors.backgroundColor)
            val list = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

            // A missing divider drawable returns from onViewCreated entirely, so no adapter is set
            // either.
            val divider = ContextCompat.getDrawable(context, R.drawable.divider)
                ?: return
            // On a dark background the divider is tinted white so it stays visible.
            if (!ColorUtils.isLight(colors.backgroundColor)) {
                divider.setTint(Color.WHITE)
            }

            list.setDrawable(divider)
            rv.addItemDecoration(list)
        }

        // With no navigation items the component destroys itself, logs a warning and returns.
        val items = layoutState?.navigation?.items ?: return onDestroy().also {
            Logger.warning("MoreNavViewComponent", "No items in navigation, cannot show 'more'")
        }
        if (initialIndex == -1) {
            return Logger.warning("MoreNavViewComponent", "No initial index, cannot show 'more'")
        }

        // Throws IllegalStateException when the owner is any other container, since the adapter
        // and click handler need its presenter.
        val portalLayout = owner as? PortalLayout
            ?: error("PortalLayout expected as component owner")

        // initialIndex must lie in 0..items.size or subList throws; with 7 items and index 4, the
        // rows show items 4, 5 and 6.
        rv?.adapter = MoreNavAdapter(
            items.subList(initialIndex, items.size), //only fetch items that are 'extra' and need to be shown in this view
            colors,
            portalLayout
        ) {
            // The tab switch runs before onDestroy, so the presenter changes stack and then this
            // view closes.
            portalLayout.presenter.switchTab(it, false)

            onDestroy()
        }
    }

    /**
     * Builds a new Slide transition on every read of this property.
     */
    override val layoutParams: Transition get() {
        return Slide(80)
    }

    override fun start(configuration: Map<String, Any?>) {
        super.start(configuration)

        // A missing or non-numeric value gives -1; a number such as 4.0 is truncated to 4.
        initialIndex = (configuration.get("initialIndex") as? Number)?.toInt() ?: -1
    }

    /**
     * Reports the navigation as enabled when the list content overflows: isEnabled is true when
     * scroll range minus list height plus viewHeight is above zero. For example, a range of 1200
     * with a height of 1000 and a viewHeight of 0 gives 200, so it is enabled. With no
     * RecyclerView it is always true.
     */
    private class RecyclerScrollChecker(
        private val recyclerView: RecyclerView?
    ) : ComponentLifecycle {
        /**
         * Stays 0 until onViewAttached records the attached view's height.
         */
        private var viewHeight = 0

        override val isEnabled: Boolean get() {
            return recyclerView?.let {
                it.computeVerticalScrollRange() - it.height + viewHeight > 0
            } ?: true
        }

        override fun onViewAttached(view: View) {
            this.viewHeight = view.height

            super.onViewAttached(view)
        }
    }

    /**
     * Describes a component of type "morenav"; getProps returns the given map unchanged, for
     * example one holding an "initialIndex" entry.
     */
    class MoreNavConfig(
        configuration: Map<String, Any?>
    ) : ComponentSpec {
        private var itemId: String? = null
        override fun getType(): ComponentId = ComponentId("morenav")
        private val configuration: Map<String, Any?> = configuration
        override fun getProps(): Map<String, Any?>
            = configuration
        override fun getLabel(): String?
            = itemId
    }

    /**
     * Rows are marked selected when their itemId equals the presenter's current stack id. This is
     * checked on every bind, so a rebind reflects the presenter's state at that time.
     */
    class MoreNavAdapter(
        private val items: List<NavigationItems.NavigationItem>,
        private val colors: MoreNavColors,
        private val portalLayout: PortalLayout,
        private val listener: (String) -> Unit
    ) : RecyclerView.Adapter<MoreNavItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreNavItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.more_nav_item, parent, false)

            return MoreNavItemViewHolder(view, colors, listener)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: MoreNavItemViewHolder, position: Int) {
            val presenter = portalLayout.presenter
            holder.bindItem(items[position], presenter.getCurrentStackId() == items[position].itemId)
        }
    }

    class MoreNavItemViewHolder(
        private val view: View,
        private val colors: MoreNavColors,
        val listener: (String) -> Unit
    ) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.icon)
        private val title: TextView = view.findViewById(R.id.title)

        fun bindItem(item: NavigationItems.NavigationItem, selected: Boolean) {
            val iconName = item.icon
            if (iconName != null) {
                val drawable = IconDrawable(view.context, iconName)
                // mutate keeps the tint from changing other drawables that share this drawable's
                // state.
                drawable.mutate().setTint(if (selected) colors.activeColor else colors.inactiveColor)
                icon.setImageDrawable(drawable)
            }

            title.text = item.title
            title.setTextColor(
                if (selected) colors.activeColor else colors.inactiveColor
            )

            // Each bind replaces the click listener, so a recycled holder reports the itemId of
            // the item it now shows.
            view.setOnClickListener { listener.invoke(item.itemId) }
        }
    }

    /**
     * Reads the skin's bottom-navigation menu styles. The Active state supplies the active color,
     * and the Inactive state supplies both the inactive color and the background.
     */
    class MoreNavColors(
        skin: SkinConfig?,
        context: Context
    ) {
        val activeColor: Int
        val inactiveColor: Int
        val backgroundColor: Int

        init {
            val styles =
                skin?.menus?.get(MenuFormat.Key.bottomNavigation)?.styles

            activeColor =
                styles?.get(MenuFormat.State.Active)?.colorInt
                    ?: ContextCompat.getColor(context, R.color.more_nav_active)
            inactiveColor =
                styles?.get(MenuFormat.State.Inactive)?.colorInt
                    ?: ContextCompat.getColor(context, R.color.more_nav_inactive)
            // The background is taken from the Inactive state's background color, not from the
            // Active one.
            backgroundColor =
                styles?.get(MenuFormat.State.Inactive)?.backgroundColorInt
                    ?: ContextCompat.getColor(context, R.color.more_nav_background)
        }
    }
}
