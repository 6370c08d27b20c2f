/*
 * Keeps a floating action button in step with the top component of a state stack and with the
 * current skin. Both refresh and applySkin go through hideThenRun, which waits until the button is
 * hidden, then rebinds or restyles it, and finally positions and shows it through updateGravity.
 * The button's tag holds the format key of the bound toolbar button and acts as the show flag.
 * bindFromStack clears the tag, and only applyTheme with a non-null format sets it again. The skin
 * field is set by applySkin and read by applyTheme.
 */
package com.lanritec.mobileclient.web.layout.header

import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.fonts.IconDrawable
import com.lanritec.mobileclient.sdk.skin.DefaultFormat
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.sdk.skin.backgroundColorInt
import com.lanritec.mobileclient.sdk.skin.colorInt
import com.lanritec.mobileclient.web.ColorIds
import com.lanritec.mobileclient.web.layout.provider.StateProvider
import java.util.Locale

/**
 * Handles layout, action and skinning of the FAB element
 */
class FabController(private val stackProvider: StateProvider, private val fab: FloatingActionButton) {
    /**
     * Last skin passed to applySkin. While it is null, applyTheme still stores the tag but leaves
     * the colours unchanged.
     */
    private var skin: SkinConfig? = null

    /**
     * A null button gives null == false, so this is false. Otherwise it is true only for a button
     * that is not hidden and has an icon.
     */
    private fun isFabAction(toolbarButton: ViewComponent.ToolbarConfig.ToolbarButton?) = toolbarButton?.isHidden == false && toolbarButton.icon != null

    private fun bindFabAction(component: ViewComponent, toolbarButton: ViewComponent.ToolbarConfig.ToolbarButton) {
        // Buttons that fail isFabAction bind nothing, so the tag stays cleared and updateGravity
        // keeps the button hidden.
        toolbarButton.takeIf(::isFabAction)?.run {
            fab.setOnClickListener(FabClickListener(this, this@FabController, component))
            fab.setImageDrawable(IconDrawable(fab.context, icon!!))
            applyTheme(fab, format)
        }
    }

    private fun bindNotSupported(component: ViewComponent, toolbarMenu: ViewComponent.ToolbarConfig.ToolbarMenu) {
        TODO()
    }

    /**
     * The result is centred horizontally when the container configuration asks for it. Otherwise
     * it is START for a right-to-left default locale and END for any other, with TOP added in
     * every case. For example, an RTL locale with centring off gives START or TOP.
     */
    private fun computeGravity() =
        when {
            ContainerConfigManager.getContainerConfiguration().layout.fab.centered -> Gravity.CENTER_HORIZONTAL
            else -> when(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())) {
                View.LAYOUT_DIRECTION_RTL -> Gravity.START
                else -> Gravity.END
            }
        } or Gravity.TOP

    /**
     * A non-null format is stored as the tag and used as the key. A null format falls back to the
     * tag already stored, which lets applySkin restyle the currently bound button. With no tag or
     * no skin, nothing is tinted.
     */
    private fun applyTheme(button: FloatingActionButton, format: String?) {
        (format?.also { setTagText(button, it) } ?: getTagText(button))
            ?.also { indicatorKey ->
                skin?.buttons?.also {
                    // The key is lowercased before lookup, so a format of "Primary" looks up
                    // "primary".
                    val buttonFormat = it[DefaultFormat.Key(indicatorKey.lowercase())]
                    val style = buttonFormat?.style

                    // When there is no matching entry or style, the foreground and background
                    // colours from ColorIds are used instead.
                    val foregroundColor = style?.let { it.colorInt } ?: ContextCompat.getColor(button.context, ColorIds.foreground)
                    val backgroundColor = style?.let { it.backgroundColorInt } ?: ContextCompat.getColor(button.context, ColorIds.background)
                    ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(foregroundColor))
                    button.backgroundTintList = ColorStateList.valueOf(backgroundColor)
                }
            }
    }

    private fun getTagText(button: FloatingActionButton) = button.tag as? String

    /**
     * If the FAB reports isOrWillBeShown() true, it is hidden first and the action runs in the
     * onHidden callback; otherwise it runs at once. Gravity is updated after the action either way.
     */
    private fun hideThenRun(action: () -> Unit) {
        if (fab.isOrWillBeShown()) {
            fab.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                override fun onHidden(fab: FloatingActionButton) {
                    action()
                    updateGravity(this@FabController.fab)
                }
            })
        } else {
            action()
            updateGravity(fab)
        }
    }

    private fun setTagText(button: FloatingActionButton, tagText: String?) {
        button.tag = tagText
    }

    private fun updateGravity(button: FloatingActionButton) {
        getTagText(button)
            ?.also {
                // This acts only on a button that has a tag and is neither shown nor being shown.
                // A button left without a tag stays hidden.
                if (!button.isOrWillBeShown()) {
                    val gravity = computeGravity()
                    (fab.layoutParams as CoordinatorLayout.LayoutParams)
                        .also {
                            // Layout params are reassigned only when the gravity actually changes.
                            // That reassignment is what makes the new gravity take effect.
                            if (it.gravity != gravity) {
                                it.gravity = gravity
                                fab.layoutParams = it
                            }
                        }
                    button.show()
                }
            }
    }

    private fun bindFromStack() {
        // Clearing the tag first means that a top component with no toolbar, or with a button that
        // cannot act as the floating button, leaves the button hidden after refresh.
        setTagText(fab, null)
        stackProvider.state
            ?.top
            ?.also { component ->
                component.toolbar
                    ?.also { toolbar ->
                        when (toolbar) {
                            is ViewComponent.ToolbarConfig.ToolbarButton -> bindFabAction(component, toolbar)
                            is ViewComponent.ToolbarConfig.ToolbarMenu -> bindNotSupported(component, toolbar)
                        }
                    }
            }
    }

    fun applySkin(skin: SkinConfig) {
        this.skin = skin
        // The restyling keeps the stored tag, so the button comes back only if a toolbar button
        // was bound before.
        hideThenRun { applyTheme(fab, null) }
    }

    fun setVisible(visible: Boolean) {
        // This sets visibility directly, with no animation and no tag check. A later refresh or
        // applySkin can show a GONE button again when a tag is stored.
        fab.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    fun refresh() {
        hideThenRun { bindFromStack() }
    }
}
