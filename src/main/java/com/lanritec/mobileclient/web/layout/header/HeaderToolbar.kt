/*
 * Fills a header view with a title and two action menus built from the component's header, and
 * styles the title from the skin. onViewAttached clears both menus and adds the optional back item
 * and the left items in order, then the right items in reverse order. It then enables or disables
 * every item and the title together according to the header's appearance. The view and the skin
 * are both kept, so whichever of onViewAttached and applySkin runs second applies the skin's title
 * font to the current view.
 */
package com.lanritec.mobileclient.web.layout.header

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.core.content.ContextCompat
import com.lanritec.mobileclient.sdk.components.ComponentLifecycle
import com.lanritec.mobileclient.sdk.components.HeaderAppearance
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.fonts.FontRegistry
import com.lanritec.mobileclient.sdk.fonts.IconDrawable
import com.lanritec.mobileclient.sdk.fonts.Icons
import com.lanritec.mobileclient.sdk.skin.ContainerFormat
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.sdk.skin.fontSizeSp
import com.lanritec.mobileclient.sdk.skin.typeface
import com.lanritec.mobileclient.web.ColorIds
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.StringIds

/**
 * Configures the title and the action menus of a header view
 */
internal class HeaderToolbar(
        private val viewComponent: ViewComponent,
        private val showBackButton: Boolean,
        private val onBackButtonClick: () -> Unit
) : ComponentLifecycle {
    /**
     * Last view passed to onViewAttached. Until it is set, applySkin only stores the skin.
     */
    private var headerView: View? = null
    private var skin: SkinConfig? = null

    private fun addBackButton(context: Context, view: ActionMenuView) {
        // The back item is added only when the constructor allows it and the header does not set
        // hidesBackButton to true. A missing header counts as not hiding it.
        if (showBackButton) {
            // add back button unless the header hides it
            if (viewComponent.header?.hidesBackButton != true) {
                view.menu.add(StringIds.back)
                    .apply {
                        icon = createBackIcon(context)
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                        // Returning true marks the click as consumed by this item.
                        setOnMenuItemClickListener {
                            onBackButtonClick()
                            return@setOnMenuItemClickListener true
                        }
                    }
            }
        }
    }

    /**
     * Items without an icon show their title. IF_ROOM lets the menu move an item to overflow when
     * space runs out. A click goes to the component's onHeaderButtonClick.
     */
    private fun addAction(headerButton: ViewComponent.Header.HeaderButton, context: Context, menu: Menu) {
        menu.add(headerButton.title).apply {
            headerButton.icon?.also { icon ->
                val iconDrawable = IconDrawable(context, icon)
                    .withDefaultSize()
                this.icon = iconDrawable.tintIcon(context)

            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            setOnMenuItemClickListener {
                viewComponent.onHeaderButtonClick(headerButton)
                return@setOnMenuItemClickListener true
            }
        }
    }

    private fun IconDrawable.tintIcon(context: Context): IconDrawable {
        // Calling mutate gives this drawable its own state, so the tint does not reach other
        // drawables sharing that state.
        this.mutate().setTint(ContextCompat.getColor(context, ColorIds.tint))
        return this
    }

    /**
     * In legacy icon mode, this uses the legacy glyph and passes LEGACY_ICON_SIZE as scaleX. Every
     * other mode uses ICON_BACK with no scaleX.
     */
    private fun createBackIcon(context: Context) =
        IconDrawable(
            context,
            FontRegistry.icons.let { if (it.mode == Icons.Mode.LEGACY) ICON_BACK_LEGACY else ICON_BACK },
            scaleX = if (FontRegistry.icons.mode == Icons.Mode.LEGACY) LEGACY_ICON_SIZE else null
        ).withDefaultSize().tintIcon(context)

    /**
     * Only the mobileHeader container format is used. Its typeface and font size are each applied
     * only when present, and requestLayout lets the header re-measure after a size change.
     */
    override fun applySkin(skin: SkinConfig) {
        this.skin = skin
        val headerView = headerView
        if (headerView != null) {
            val titleView = headerView.findViewById<TextView>(IdRes.headerTitle)
            if (titleView != null) {
                val containerFormat =
                    skin.containers[ContainerFormat.Key.mobileHeader]
                if (containerFormat != null) {
                    val fontSize = containerFormat.header.fontSizeSp
                    val typeface = containerFormat.header.typeface
                    if (typeface != null) titleView.typeface = typeface
                    // The TextView textSize setter reads the value as scaled pixels.
                    if (fontSize != null) titleView.textSize = fontSize
                    headerView.requestLayout()
                }
            }
        }
    }

    override fun onViewAttached(view: View) {
        headerView = view
        // If any of the three expected children is missing, the method returns here. The view is
        // still kept, but its menus and title are left untouched.
        val titleView = view.findViewById<TextView>(IdRes.headerTitle) ?: return
        val leftToolbar = view.findViewById<ActionMenuView>(IdRes.leftActions) ?: return
        val rightToolbar = view.findViewById<ActionMenuView>(IdRes.rightActions) ?: return

        // Clearing both menus first keeps a repeated attach from adding every item twice.
        leftToolbar.menu.clear()
        rightToolbar.menu.clear()

        titleView.text = viewComponent.header?.title
        val context = view.context

        addBackButton(context, leftToolbar)

        // add header items to left side
        viewComponent.header?.leftItems?.forEach { addAction(it, view.context, leftToolbar.menu) }

        // add header items to right side in reverse order
        viewComponent.header?.rightItems?.reversed()?.forEach { addAction(it, view.context, rightToolbar.menu) }

        // A DIMMED appearance disables the back item, every header item and the title. Any other
        // appearance, or no header at all, enables them.
        val disabled = viewComponent.header?.appearance == HeaderAppearance.DIMMED
        leftToolbar.menu?.run { (0 until size()).forEach { getItem(it).isEnabled = !disabled } }
        rightToolbar.menu?.run { (0 until size()).forEach { getItem(it).isEnabled = !disabled } }
        titleView.isEnabled = !disabled

        // This re-applies a skin that arrived before the view was attached.
        skin?.also { applySkin(it) }
    }

    companion object {
        private const val LEGACY_ICON_SIZE = -1f
        private const val ICON_BACK = "pi pi-caret-left"
        private const val ICON_BACK_LEGACY = ":"
    }
}
