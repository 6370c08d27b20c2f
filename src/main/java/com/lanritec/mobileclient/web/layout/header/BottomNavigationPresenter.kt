/*
 * Builds the bottom navigation bar from the observed layout state and keeps it in step with the
 * navigation manager. Each configuration rebuild clears the menu and every stack, creates one
 * hidden stack per navigation item, and records generated menu ids against item ids. That map is
 * then handed to NavigationListener, which turns taps into stack selections and reacts to
 * selection changes by checking the matching tab. The state is observed with observeForever, so
 * unobserve must be called to detach it.
 */
package com.lanritec.mobileclient.web.layout.header

import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.sdk.fonts.FontRegistry
import com.lanritec.mobileclient.sdk.fonts.IconDrawable
import com.lanritec.mobileclient.sdk.fonts.Icons
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.skin.MenuFormat
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.sdk.skin.backgroundColorStateList
import com.lanritec.mobileclient.sdk.skin.colorStateList
import com.lanritec.mobileclient.sdk.skin.fontSizeSp
import com.lanritec.mobileclient.sdk.skin.typeface
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.StringIds
import com.lanritec.mobileclient.web.layout.LayoutState
import com.lanritec.mobileclient.web.layout.PortalLayout
import com.lanritec.mobileclient.web.layout.behavior.BottomNavigationBehavior
import com.lanritec.mobileclient.web.layout.provider.NavigationItems
import com.lanritec.mobileclient.web.layout.provider.NavigationManager

internal class BottomNavigationPresenter(
    private val navigationManager: NavigationManager,
    private val navigationLayout: LinearLayout,
    portalLayout: PortalLayout
) {
    /**
     * Resolved lazily, on first use rather than at construction; it is null when the layout's
     * params are not CoordinatorLayout params or carry another behavior, and then scroll calls do
     * nothing.
     */
    private val behaviorLazy =
        lazy { (navigationLayout.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomNavigationBehavior }

    private val behavior: BottomNavigationBehavior? by behaviorLazy

    private val portalConfigStore = portalLayout.viewModel
    /**
     * Kept as a field so that unobserve can remove the same instance that was registered.
     */
    private val configObserver = LambdaObserver<LayoutState?> { configure(it) }

    private val navigationView: BottomNavigationView
    private lateinit var listener: NavigationListener

    init {
        // listener is lateinit and is assigned later in this block; these lambdas read it only
        // when they fire.
        navigationManager.addSelectionListener { oldValue, newValue ->
            listener.onPageChanged(oldValue, newValue)
        }
        navigationView = navigationLayout.findViewById(IdRes.Navigation)
        navigationView.setOnItemSelectedListener { item -> listener.onItemSelected(item) }

        // Labels are shown only when the configured item style is exactly "default"; any other
        // value hides them.
        navigationView.labelVisibilityMode =
            if (ContainerConfigManager.getContainerConfiguration().layout.tabBar.itemStyle == "default") NavigationBarView.LABEL_VISIBILITY_LABELED else NavigationBarView.LABEL_VISIBILITY_UNLABELED
        listener = NavigationListener(navigationManager, navigationView, portalLayout)
        // Registered last, once listener exists, because configure ends by calling
        // listener.setItemIds.
        portalConfigStore.getState().observeForever(configObserver)
    }

    /**
     * Only VISIBLE counts, so a GONE or INVISIBLE bar reports 0.
     */
    val visibleHeight
        get() = if (navigationLayout.visibility == View.VISIBLE) navigationLayout.height else 0

    fun setScrollEnabled(enabled: Boolean) {
        if (enabled.not()) behavior?.animateVisibility(navigationLayout, true)
        behavior?.setDragEnabled(enabled)
    }

    fun setVisible(visible: Boolean) {
        navigationLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun unobserve() {
        portalConfigStore.getState().removeObserver(configObserver)
    }

    /**
     * Does nothing when there is no top component; a dimmed navigation disables every menu item
     * before the tab of the current stack is re-checked.
     */
    fun refreshState() {
        navigationManager.topComponent?.run {
            val dimmed = navigation?.isDimmed ?: false
            behavior?.slideListener = navigation?.parent
            for (i in 0 until navigationView.menu.size()) {
                val item = navigationView.menu.getItem(i)
                item.isEnabled = dimmed.not()
            }
            navigationView.applyDimming(dimmed)
            listener.syncSelection()
        }
    }

    /**
     * Without a bottomNavigation menu in the skin nothing changes; it assumes the first child is a
     * BottomNavigationMenuView whose tabs each hold both label views, and the casts throw
     * otherwise.
     */
    fun applySkin(skin: SkinConfig) {
        val bottomMenu = skin.menus[MenuFormat.Key.bottomNavigation] ?: return

        val activeFontSize = bottomMenu.styles[MenuFormat.State.Active]?.fontSizeSp
        val inactiveFontSize = bottomMenu.styles[MenuFormat.State.Inactive]?.fontSizeSp

        val activeTypeface = bottomMenu.styles[MenuFormat.State.Active]?.typeface
        val inactiveTypeface = bottomMenu.styles[MenuFormat.State.Inactive]?.typeface

        val itemTextColor = bottomMenu.styles.colorStateList()
        val backgroundColor = bottomMenu.styles.backgroundColorStateList()

        // each child of the menu view is one tab
        val menuView = navigationView.getChildAt(0) as BottomNavigationMenuView

        for (i in 0 until menuView.childCount) {
            val tab = menuView.getChildAt(i) as BottomNavigationItemView
            val labelTab = tab.findViewById<View>(IdRes.NavigationLabel) as TextView
            val labelTabFound = tab.findViewById<View>(IdRes.NavigationLabelFound) as TextView

            // Active style goes to the NavigationLabel view and inactive style to the
            // NavigationLabelFound view; a missing size or typeface leaves that view as it was.
            activeFontSize?.let { labelTab.textSize = it }
            inactiveFontSize?.let { labelTabFound.textSize = it }

            activeTypeface?.let { labelTab.typeface = it }
            inactiveTypeface?.let { labelTabFound.typeface = it }
        }

        // The same color list tints both icons and text.
        itemTextColor?.let {
            navigationView.itemIconTintList = it
            navigationView.itemTextColor = it
        }

        backgroundColor?.let {
            navigationView.backgroundTintList = it
        }
    }

    /**
     * A null state is logged and the current menu and stacks are left untouched.
     */
    private fun configure(portalConfiguration: LayoutState?) {
        val configuration = if (portalConfiguration == null) {
            Logger.error(LOG_TAG, "PortalConfiguration not available")
            return
        } else {
            portalConfiguration
        }
        val barIdsMap = mutableMapOf<Int, String>()

        val menu = navigationView.menu
        menu.clear()
        navigationManager.clearAll()
        // With maxItemCount 5 and 7 items, the first 4 become tabs and the remaining 3 go under
        // More; with 5 items the fifth is added as a plain tab instead, since one extra fits where
        // More would sit.
        val (mainItems, moreItems) = configuration.navigation.items
            .run { take(navigationView.maxItemCount - 1) to drop(navigationView.maxItemCount - 1) }
        mainItems.forEach { addItem(menu, barIdsMap, it) }
        when {
            moreItems.size == 1 -> moreItems.first().let { addItem(menu, barIdsMap, it) }
            moreItems.isNotEmpty() -> {
                addMoreButton(barIdsMap, menu)
                // Items under More get a stack and a map entry but no menu item.
                moreItems.forEach { addItem(menu, barIdsMap, it, false) }
            }
        }
        if (configuration.navigation.items.isNotEmpty()) {
            // barIdsMap is insertion-ordered and main items are added first, so this selects the
            // first configured item.
            navigationManager.selectStack(barIdsMap.values.first(), true)
        }
        listener.setItemIds(barIdsMap)
    }

    /**
     * The More entry is mapped to its label text rather than to an item id; if the context or the
     * string is missing, More gets no map entry.
     */
    private fun addMoreButton(
        barIdsMap: MutableMap<Int, String>,
        menu: Menu,
    ) {
        Logger.debug(
            LOG_TAG, "Maximum number of items supported by " +
                    "BottomNavigationView " +
                    "is ${navigationView.maxItemCount}, adding the rest under 'more'"
        )
        val moreButtonId = IdRes.More

        @StringRes val moreButtonLabel = StringIds.MoreItem
        menu.add(Menu.NONE, moreButtonId, Menu.NONE, moreButtonLabel).also {
            it.icon = createMoreIcon()
        }
        val cxt = navigationView.context
        val moreButtonText = cxt?.getString(moreButtonLabel)
        if (moreButtonText != null) {
            barIdsMap[moreButtonId] = moreButtonText
        } else {
            Logger.warning(LOG_TAG, "More button label not found")
        }
    }

    private fun createItemIcon(navigationItem: NavigationItems.NavigationItem) =
        IconDrawable(navigationView.context, navigationItem.icon)

    /**
     * In LEGACY icon mode a font glyph rotated 90 degrees is used; any other mode uses a named
     * icon with no rotation.
     */
    private fun createMoreIcon() = IconDrawable(
        context = navigationView.context,
        iconName = when (FontRegistry.icons.mode) {
            Icons.Mode.LEGACY -> "\uE1F8"
            else -> "pi pi-more-alt"
        },
        rotation = when (FontRegistry.icons.mode) {
            Icons.Mode.LEGACY -> 90f
            else -> null
        }
    )

    /**
     * Every item gets a freshly generated view id and a stack whose host view starts out GONE,
     * whether or not it is shown in the bar.
     */
    private fun addItem(
        menu: Menu,
        barIdsMap: MutableMap<Int, String>,
        navigationItem: NavigationItems.NavigationItem,
        withMenuItem: Boolean = true,
    ) {
        val id = View.generateViewId()
        if (withMenuItem) addMenuItem(menu, barIdsMap, navigationItem, id)
        val navigationItemId = navigationItem.itemId
        navigationManager.createStack(navigationItemId, navigationView.context).host.visibility =
            View.GONE
        barIdsMap[id] = navigationItem.itemId
    }

    private fun addMenuItem(
        menu: Menu,
        barIdsMap: MutableMap<Int, String>,
        navigationItem: NavigationItems.NavigationItem,
        id: Int,
    ) {
        // If an item with the same itemId was already mapped, its earlier menu entry is removed so
        // only the latest one shows; the earlier id still remains in barIdsMap.
        val existingKey = findKeyByValue(barIdsMap, navigationItem.itemId)
        if (existingKey != null) menu.removeItem(existingKey)
        menu.add(Menu.NONE, id, Menu.NONE, navigationItem.title).also {
            it.icon = createItemIcon(navigationItem)
        }
    }

    companion object {
        private const val LOG_TAG = "BottomNavigationPresenter"
    }
}
