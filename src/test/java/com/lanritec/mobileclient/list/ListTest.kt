/*
 * Drives the list component end to end in a signed-in WebMainActivity. The portal script is
 * loaded, the list is opened through the page's __pms bridge by reflection, and the RecyclerView's
 * rows are read while the main looper is run forward. Row clicks and swipe buttons come back to
 * the page as __dispatchComponentEvent scripts, which events() parses and filters by the
 * component's hash. Every test must call open() first, because open() sets activity, page and
 * hash. Further tests cover rows read from the client store's index, icon rebinding, search with
 * its empty state, and pull to refresh.
 */
package com.lanritec.mobileclient.list

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.list.ListItem
import com.lanritec.mobileclient.lib.list.ListItemViewHolder
import com.lanritec.mobileclient.portal.Portal
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The list component the portal opens shows the rows of the stand-in's list source; taps and row actions reach the page. */
class ListTest : AppTest() {
    /**
     * These are set by open(), and every helper below reads them, so they are valid only after
     * open() has run.
     */
    private lateinit var activity: WebMainActivity
    private lateinit var page: Page
    private lateinit var hash: String

    /**
     * The configuration handed to customOpen. Title comes from Subject, status from CustomerID,
     * and the description from Status plus Hours typed decimal. It also defines a click action and
     * one swipeleft action, each with the userInfo the page should get back.
     */
    private val config = mapOf(
        "source" to mapOf("id" to "D_Tasks", "type" to "datapage"),
        "header" to mapOf("title" to mapOf("type" to "text", "value" to "Tasks")),
        "content" to mapOf("title" to mapOf("source" to "Subject"), "status" to mapOf("source" to "CustomerID"),
            "description" to listOf(mapOf("source" to "Status"), mapOf("source" to "Hours", "type" to "decimal"))),
        "actions" to mapOf("click" to listOf(mapOf("userInfo" to mapOf("do" to "open"))),
            "swipeleft" to listOf(mapOf("label" to "Call", "icon" to "phone", "userInfo" to mapOf("do" to "call")))))

    /** Opens the list as the portal's script does (`__pms.customOpen`) and listens to its events. */
    private fun open(events: List<String> = listOf("userselect", "swipeleft")) {
        activity = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        page = Page.of(activity)
        Portal(page).load()
        // customOpen returns the component's hash. events() later matches it against the first
        // argument of each dispatched event.
        hash = pms("customOpen", "list", "l1", Page.encode(config)) as String
        events.forEach { pms("addEventListener", it, hash) }
    }

    /**
     * Finds the bridge method by name and argument count on the runtime class. single() fails the
     * test if no overload or several match, and isAccessible lets a non-public method be invoked.
     */
    private fun pms(method: String, vararg args: String): Any? = page.pms.javaClass.methods
        .single { it.name == method && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(page.pms, *args)

    /**
     * Runs the main looper in five 20 ms steps, so posted layout and adapter work can run between
     * checks.
     */
    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * Retries until the RecyclerView has exactly count children. Any other count keeps it waiting,
     * so it also waits out a filter or a reload that is still settling.
     */
    private fun rows(count: Int): List<View> = Login.await {
        frames()
        val list = activity.findViewById<RecyclerView>(IdRes.recyclerView)
        (0 until list.childCount).map(list::getChildAt).takeIf { it.size == count }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** The details of the component events of [type] the page got. */
    private fun events(type: String): List<Map<*, *>> = page.scripts.mapNotNull { EVENT.find(it) }
        .filter { it.groupValues[1] == hash }
        .map { (Page.decode(Page.unescape(it.groupValues[2])).asMap()["args"] as List<*>) }
        .filter { it[0] == type }.map { (it[1] as Map<*, *>)["detail"] as Map<*, *> }

    @Test
    fun rowsFromListSourceAndTheirActionsReachThePage() {
        open()
        val rows = rows(2)
        assertEquals(listOf("Install router", "Replace meter"), rows.map { text(it, R.id.list_item_title) })
        // Description parts are joined with " · ", and Hours, typed decimal, shows as 2.5 and 1.
        assertEquals(listOf("Open · 2.5", "Pending · 1"), rows.map { text(it, R.id.list_item_description) })
        assertEquals("C-1", text(rows[0], R.id.list_item_status))

        (rows[1].findViewById<View>(R.id.list_item_title).parent as View).performClick()
        // The click on the second row's title container becomes exactly one userselect event. It
        // carries the click action's userInfo and the whole source row, TaskID included, as item.
        val selected = Login.await { frames(); events("userselect").singleOrNull() }
        assertEquals(mapOf("do" to "open"), selected["userInfo"])
        assertEquals("T-2", (selected["item"] as Map<*, *>)["TaskID"])

        (rows[0].findViewById<ViewGroup>(R.id.list_item_actions_start).getChildAt(0)).performClick()
        // The swipe button sits in the row's start actions container. Clicking it gives a
        // swipeleft event for the first row with that action's userInfo.
        val swiped = Login.await { frames(); events("swipeleft").singleOrNull() }
        assertEquals(mapOf("do" to "call"), swiped["userInfo"])
        assertEquals("T-1", (swiped["item"] as Map<*, *>)["TaskID"])
    }

    // A row rebound to an item without an icon drops the previous item's icon.
    @Test
    fun reboundRowWithoutIconClearsThePreviousIcon() {
        open(emptyList())
        val row = rows(2)[0]
        // The holder is bound by hand twice to check that a new binding clears state left by the
        // earlier item.
        val holder = activity.findViewById<RecyclerView>(IdRes.recyclerView).getChildViewHolder(row) as ListItemViewHolder
        holder.bind(ListItem("Install router", null, null, "phone", null, "T-1"))
        holder.bind(ListItem("Replace meter", null, null, null, null, "T-2"))
        assertNull(holder.imageView.drawable)
    }

    @Test
    fun rowsFromClientStoreIndexAndTheirTableRows() {
        // Turns the client store on in the container configuration before open(), so the list
        // reads through the store.
        ContainerConfigManager.getContainerConfiguration().let { ContainerConfigManager.setContainerConfiguration(
            it.copy(offline = it.offline.copy(clientStore = it.offline.clientStore.copy(enabled = true)))) }
        open()
        // the rows come from the data page's index the client store built at sign-in's sync, not from the server
        server.stop()
        // Because the server was stopped, any rows here can only come from the local store.
        val rows = rows(2)
        assertEquals(listOf("Install router", "Replace meter"), rows.map { text(it, R.id.list_item_title) })
        // The only difference from the server case is the second Hours value, 1.0 against 1.
        assertEquals(listOf("Open · 2.5", "Pending · 1.0"), rows.map { text(it, R.id.list_item_description) })
        assertEquals("C-1", text(rows[0], R.id.list_item_status))
        (rows[1].findViewById<View>(R.id.list_item_title).parent as View).performClick()
        val selected = Login.await { frames(); events("userselect").singleOrNull() }
        assertEquals("T-2", (selected["item"] as Map<*, *>)["TaskID"])
        // the store keeps a datetime as epoch milliseconds
        assertEquals(1767312000000, ((selected["item"] as Map<*, *>)["Due"] as Number).toLong())
        // Submitting "pend" filters the list to the row whose Status is Pending, and rows(1) waits
        // for the list to shrink to it.
        activity.findViewById<SearchView>(IdRes.searchView).setQuery("pend", true)
        assertEquals("Replace meter", text(rows(1).single(), R.id.list_item_title))
    }

    @Test
    fun searchWithoutMatchShowsEmptyTextUntilClearedAndPullToRefreshReloads() {
        open(emptyList())
        rows(2)
        val search = activity.findViewById<SearchView>(IdRes.searchView)
        // A query that matches no row empties the list and shows the empty layout.
        search.setQuery("zzz", true)
        val empty = Login.await { frames(); activity.findViewById<View>(IdRes.emptyLayout).takeIf { it.isShown } }
        assertEquals("No results", text(empty, IdRes.emptyText))
        // the search field's clear button empties it: the full list is back
        search.findViewById<View>(androidx.appcompat.R.id.search_close_btn).performClick()
        // After the field is cleared, both rows come back.
        rows(2)

        // pulling to refresh fetches the source again: without the server that is the no-connection error
        server.stop()
        val refresh = activity.findViewById<SwipeRefreshLayout>(IdRes.refreshLayout)
        // The refreshing flag is set first, as the gesture would set it, and then the private
        // listener is called directly.
        refresh.isRefreshing = true
        // as the pull gesture does when released past the trigger distance
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Login.await { frames(); activity.findViewById<TextView>(com.lanritec.mobileclient.sdk.R.id.error_message) }
        // After the failed fetch the spinner is turned off again.
        assertEquals(false, refresh.isRefreshing)
    }

    companion object {
        /**
         * DOT_MATCHES_ALL lets the payload span several lines. The greedy second group runs to the
         * last quote and parenthesis of the script.
         */
        private val EVENT = Regex("""__dispatchComponentEvent\("([^"]*)", "(.*)"\)""", RegexOption.DOT_MATCHES_ALL)
    }
}
