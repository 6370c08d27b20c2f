/*
 * Tests the portal chrome by opening a signed-in WebMainActivity, configuring the portal from the
 * page and checking the views that result. The fields activity and page are set by open() or
 * directly in a test, and the getters layout, tabs and selected read through activity, so a test
 * must set activity before using them. Components are opened and focused through reflective calls
 * on page.pms. frame() and idle() advance the main looper between a call and the assertion that
 * depends on it.
 */
package com.lanritec.mobileclient.portal

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.sdk.components.WebViewComponent
import com.lanritec.mobileclient.sdk.fonts.FontRegistry
import com.lanritec.mobileclient.sdk.fonts.Icons
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.R
import com.lanritec.mobileclient.web.WebMainActivity
import com.lanritec.mobileclient.web.layout.LayoutStateViewModel
import com.lanritec.mobileclient.web.layout.PortalLayout
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric

/** The portal's tab bar, "more" menu, header, FAB, modal components and back press, driven by the page. */
class PortalChromeTest : AppTest() {
    /**
     * Six items cannot all fit in the tab bar: Item 1 to Item 4 get tabs, the fifth slot is
     * "More", and items i5 and i6 appear in the more menu's two rows.
     */
    private val items = (1..6).map { mapOf("id" to "i$it", "icon" to "home", "title" to "Item $it") }

    private lateinit var activity: WebMainActivity
    private lateinit var page: Page

    /**
     * This must run before layout, tabs, selected or stackSize, because it sets activity and page
     * and configures the navigation that they read.
     */
    private fun open() {
        activity = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        page = Page.of(activity)
        Portal(page).configure(Page.encode(mapOf(
            "portal" to mapOf("navigation" to mapOf("items" to items)))))
    }

    /**
     * Throws if the fragment tagged "mainFragment" is missing or is not a PortalLayout.
     */
    private val layout get() = activity.supportFragmentManager.findFragmentByTag("mainFragment") as PortalLayout
    private val tabs get() = activity.findViewById<BottomNavigationView>(IdRes.Navigation)
    /**
     * The stack id equals the navigation item's id, for example "i3" after the third tab is
     * picked.
     */
    private val selected get() = layout.presenter.getCurrentStackId()
    /**
     * Asks the page's layout plugin for the current stack size and converts the returned number to
     * an Int.
     */
    private fun stackSize() = page.call("layout", "getCurrentNavigationItemStackSize").await().value.asNumber().toInt()

    @Test
    fun tabBarMoreMenuAndLayoutPluginSwitchStacks() {
        open()
        val menu = tabs.menu
        assertEquals(listOf("Item 1", "Item 2", "Item 3", "Item 4", activity.getString(R.string.MoreItem)),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // After configuring, the first item's stack is selected.
        assertEquals("i1", selected)

        tabs.selectedItemId = menu.getItem(2).itemId
        idle()
        assertEquals("i3", selected)
        assertEquals(true, menu.getItem(2).isChecked)

        // "more" lists the items that do not fit; tapping one selects its stack
        tabs.selectedItemId = IdRes.More
        idle()
        // Polls until the more menu's list shows its two rows (i5 and i6). Clicking row 1 then
        // selects i6, and the More tab stays checked because i6 has no tab of its own.
        val more = Login.await { activity.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { it.childCount == 2 } }
        more.getChildAt(1).performClick()
        idle()
        assertEquals("i6", selected)
        assertEquals(true, menu.findItem(IdRes.More).isChecked)

        page.send("layout", "selectNavigationItem", mapOf("id" to "i2"))
        assertEquals("i2", selected)
        // The last visited item is i6, the one selected before i2, so the selection goes back to
        // it.
        page.send("layout", "selectLastVisitedNavigationItem")
        assertEquals("i6", selected)
    }

    @Test
    fun tabIconsAreDistinctGlyphsOfTheShippedFont() {
        activity = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        // load() sets up the portal without the six-item configuration, so the navigation items
        // checked below come from whatever load provides.
        Portal(Page.of(activity)).load()
        assertEquals(Icons.Mode.DEFAULT, FontRegistry.icons.mode)
        val items = ViewModelProvider(activity).get(LayoutStateViewModel::class.java).state.value!!.navigation.items
        val glyphs = items.map { FontRegistry.icons.findGlyph(it.icon) }
        // Each of the three items must map to a different glyph code, and every glyph must use the
        // same typeface object that loadTypeface returns for the shipped family.
        assertEquals(3, glyphs.map { it.glyph.code }.distinct().size)
        val family = FontRegistry.loadTypeface("DejaVu Sans Mono Oblique")
        glyphs.forEach { assertSame(family, it.typeface) }
    }

    /** The page's `__pms.customOpen("webView", hash, configuration)`: opens a web view component; returns its hash. */
    private fun customOpen(hash: String, configuration: Map<String, Any>): String =
        (page.pms.javaClass.getMethod("customOpen", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(page.pms, "webView", hash, Page.encode(configuration)) as String)
            .also { frame() }

    /**
     * Builds the header configuration that customOpen passes as JSON, giving the header a
     * plain-text title.
     */
    private fun header(title: String) = mapOf("header" to mapOf("title" to mapOf("type" to "text", "value" to title)))
    /** Runs the main thread for a few frames (the header's scene change ends on a drawn frame). */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * Each poll runs a frame before looking for the header title view, because the view appears
     * only after the header's scene change.
     */
    private fun title() = Login.await { frame(); activity.findViewById<TextView>(IdRes.headerTitle) }.text.toString()

    @Test
    fun componentsPushOnTheStackAndBackPopsThem() {
        open()
        // The portal's own content is not counted, so no components gives a size of 0.
        assertEquals(0, stackSize())
        customOpen("w1", header("first"))
        customOpen("w2", header("second"))
        assertEquals(2, stackSize())
        assertEquals("second", title())
        // Back pops the top component w2, which leaves a size of 1 and the first header.
        activity.onBackPressed()
        frame()
        assertEquals(1, stackSize())
        assertEquals("first", title())

        // a modal component opens over the portal and back closes it
        customOpen("m1", mapOf("modal" to true))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("ModalFragment"))
        activity.onBackPressed()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("ModalFragment"))
        // The modal was never pushed on the stack, so closing it leaves the size at 1.
        assertEquals(1, stackSize())
    }

    // the page's `__pms.focus(hash)` destroys the components above the focused one and brings it to the front
    @Test
    fun focusBringsAnEarlierComponentToTheFront() {
        open()
        val first = customOpen("w1", header("first"))
        customOpen("w2", header("second"))
        assertEquals("second", title())
        // Uses the hash that customOpen returned for w1. Focusing it destroys w2, which leaves one
        // component.
        page.pms.javaClass.getMethod("focus", String::class.java)
            .apply { isAccessible = true }.invoke(page.pms, first)
        frame()
        assertEquals(1, stackSize())
        assertEquals("first", title())
    }

    // after a rotation the restored portal handles back (no uninitialized layout), and no second portal is added;
    // the destroyed layout releases its network callback
    @Test
    fun backAfterRecreateGoesToTheRestoredPortal() {
        val controller = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup()
        val connectivity = shadowOf(controller.get().getSystemService(ConnectivityManager::class.java))
        // The callback count is taken before recreate. An equal count afterwards means the
        // destroyed layout unregistered its callback when the new one registered its own.
        val callbacks = connectivity.networkCallbacks.size
        controller.recreate()
        activity = controller.get()
        activity.onBackPressed()
        idle()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is PortalLayout })
        assertEquals(callbacks, connectivity.networkCallbacks.size)
    }

    @Test
    fun fabClickReachesThePage() {
        open()
        customOpen("w1", mapOf("fab" to mapOf("icon" to "plus", "format" to "Strong", "userInfo" to "new-case")))
        // The FAB event is sent to the component's own web view, so it is heard through a Page
        // built on that view rather than on the portal page.
        val page = Page((layout.presenter.getCurrentComponent() as WebViewComponent).webView)
        page.listen("__ui", "fabItemClick")
        val fab = activity.findViewById<FloatingActionButton>(IdRes.floatingActionButton)
        // Waits until the FAB becomes visible after the component is shown. The click delivers the
        // configured userInfo as the event's detail.
        Login.await { fab.takeIf { it.visibility == View.VISIBLE } }.performClick()
        assertEquals("new-case", page.awaitEvent("__ui", "fabItemClick").detail)
    }
}
