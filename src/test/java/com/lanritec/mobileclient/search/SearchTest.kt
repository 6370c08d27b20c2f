package com.lanritec.mobileclient.search

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lanritec.mobileclient.AppTest
import com.lanritec.mobileclient.Login
import com.lanritec.mobileclient.Page
import com.lanritec.mobileclient.lib.R
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.list.swipereveallayout.SwipeRevealLayout
import com.lanritec.mobileclient.lib.search.data.local.LocalSearchIndex
import com.lanritec.mobileclient.portal.Portal
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.web.WebMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The page's `search.show` opens the native search over the stand-in's results, its cache and the recent items. */
class SearchTest : AppTest() {
    private lateinit var activity: WebMainActivity
    private lateinit var page: Page

    /** The local index is process-wide (static), as on a phone; a test's process starts without the previous test's one. */
    @Before
    fun newProcessIndex() = LocalSearchIndex.release().also { LocalSearchIndex.setInstance(null) }

    /** Signs in and loads the portal; [offline]: the portal page is the entry point item of the client store synced at sign-in. */
    private fun open(offline: Boolean = false) {
        // This is set before the activity is built, so sign-in already runs with offline enabled.
        if (offline) ContainerConfigManager.getContainerConfiguration().let {
            ContainerConfigManager.setContainerConfiguration(it.copy(offline = it.offline.copy(enabled = true)))
        }
        activity = Robolectric.buildActivity(WebMainActivity::class.java, Login.signIn()).setup().get()
        page = Page.of(activity)
        // Offline, the page is configured from the intercepted response's text instead of being
        // loaded.
        Portal(page).run { if (offline) configurePage(intercept()!!.data.reader().readText()) else load() }
    }

    /** Lets a few frames pass (layout, posted view updates). */
    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * This returns the pending call, which resolves when an item is picked. The frames let the
     * search view lay out first.
     */
    private fun show(options: Map<String, Any> = emptyMap()) = page.call("search", "show", options).also { frames() }

    /** Types [phrase] key by key, with frames in between, as a user does. */
    private fun type(phrase: String) {
        val field = Login.await { activity.findViewById<SearchView>(R.id.lSearchView) }
        // The prefixes go in one by one ("a", "ac", "acm") and are never submitted, since submit
        // is false.
        for (end in 1..phrase.length) { field.setQuery(phrase.substring(0, end), false); frames() }
    }

    /** The "All" page of the results (the pager's first page). */
    private fun allPage(): ViewGroup = activity.findViewById<ViewPager>(R.id.sdk_results_pager).getChildAt(0) as ViewGroup

    /** Waits until the "All" page shows [count] rows; returns them. */
    private fun rows(count: Int): List<View> = Login.await {
        frames()
        val list = allPage().findViewById<RecyclerView>(R.id.search_result_list)
        (0 until list.childCount).map(list::getChildAt).takeIf { it.size == count && list.isShown }
    }

    private fun title(row: View) = row.findViewById<TextView>(R.id.search_result_title).text.toString()

    /**
     * Hidden TextViews are collected too, so each swipe row adds its "Remove" label.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun phraseShowsResultsByCategoryAndSelectionResolvesShow() {
        open()
        val shown = show()
        type("acm")
        val row = rows(1).single()
        assertEquals("Acme Corporation", title(row))
        assertEquals("Berlin", row.findViewById<TextView>(R.id.search_result_description).text.toString())
        val tabs = activity.findViewById<TabLayout>(R.id.category_tabs)
        assertEquals(listOf("All", "Customers", "Tasks"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // the category's icon comes from the stand-in's icon endpoint
        Login.await { frames(); row.findViewById<ImageView>(R.id.search_result_image).drawable }

        row.performClick()
        val reply = shown.await(10000)
        assertTrue(reply.resolved)
        val item = reply.value.asMap()["item"] as Map<*, *>
        assertEquals("D_Customers!C-1", item["id"])

        // opened again with an empty phrase: the history shows the phrase and the page's recently opened items
        page.set("search", "recentlyOpened", listOf(mapOf("id" to "D_Tasks!T-2", "title" to "Replace meter",
            "description" to "Pending", "categoryId" to "tasks", "userInfo" to "{\"id\":\"D_Tasks!T-2\"}")))
        show()
        // There are four rows: two headers, the phrase and the opened item.
        val history = Login.await { frames(); activity.findViewById<RecyclerView>(R.id.historyList)?.takeIf { it.isShown && it.childCount == 4 } }
        assertEquals(listOf("Recent searches", "acm", "Recently opened", "Replace meter", "Pending"), texts(history).filter { it != "Remove" })

        // the phrase's row swiped open reveals "Remove", which takes the phrase out of the history
        val phrase = history.getChildAt(1) as SwipeRevealLayout
        phrase.open(false)
        phrase.findViewById<View>(R.id.remove).performClick()
        frames()
        // No filter is needed here: with the phrase row gone, no "Remove" label is left.
        assertEquals(listOf("Recent searches", "Nothing here yet", "Recently opened", "Replace meter", "Pending"), texts(history))
    }

    @Test
    fun removingOneOfTwoPhrasesKeepsTheOther() {
        // of two recent phrases, "Remove" on the first leaves only the second listed
        open()
        // Recent phrases are one ";"-separated preference, written before show reads the history.
        PegaCoreHolder.pegaCore.preferences.putString("pmc_search_recent_queries", "acm;glob")
        page.set("search", "recentlyOpened", emptyList<Any>())
        show()
        // There are five rows: two headers, two phrases and the empty text under recently opened.
        val history = Login.await { frames(); activity.findViewById<RecyclerView>(R.id.historyList)?.takeIf { it.isShown && it.childCount == 5 } }
        (history.getChildAt(1) as SwipeRevealLayout).apply { open(false) }.findViewById<View>(R.id.remove).performClick()
        frames()
        assertEquals(listOf("Recent searches", "glob", "Recently opened", "Nothing here yet"), texts(history).filter { it != "Remove" })
    }

    @Test
    fun recentItemWithoutUserInfoResolvesShow() {
        // a recently opened item the page stored without userInfo resolves the search when picked (its item from the next index)
        open()
        page.set("search", "recentlyOpened", listOf(mapOf("id" to "D_Tasks!T-2", "title" to "Replace meter", "categoryId" to "tasks")))
        val shown = show()
        val history = Login.await { frames(); activity.findViewById<RecyclerView>(R.id.historyList)?.takeIf { it.isShown && it.childCount == 4 } }
        (history.getChildAt(3).findViewById<TextView>(R.id.history_item_title).parent as View).performClick()
        val reply = shown.await(10000)
        assertTrue(reply.resolved)
        assertEquals("D_Tasks!T-2", (reply.value.asMap()["item"] as Map<*, *>)["id"])
    }

    @Test
    fun phraseWithoutMatchShowsEmptyText() {
        open()
        show()
        type("zzz")
        val empty = Login.await { frames(); allPage().findViewById<View>(R.id.search_empty).takeIf { it.isShown } }
        // The text is awaited as well, since it may be set after the view shows.
        Login.await { frames(); empty.findViewById<TextView>(R.id.search_empty_text_view).text.toString().takeIf { it == "No results found" } }
    }

    @Test
    fun unknownDefaultCategoryFallsBackToAll() {
        // a default category the configuration does not have selects the "All" tab
        open()
        show(mapOf("defaultCategory" to "nope"))
        type("acm")
        assertEquals("Acme Corporation", title(rows(1).single()))
        // Tab 0 is "All".
        assertEquals(0, activity.findViewById<TabLayout>(R.id.category_tabs).selectedTabPosition)
    }

    @Test
    fun cachedIndexAnswersWithoutServer() {
        open()
        show()
        // The server stops only after show, so typing can only be answered from what was fetched
        // before.
        server.stop()
        // a quote in the phrase is plain text to the index's match pattern
        type("\"glob")
        assertEquals("Globex", title(rows(1).single()))
    }

    @Test
    fun clientStoreIndexAnswersOffline() {
        open(offline = true)
        val shown = show()
        server.stop()
        // a task: the index covers every category's table
        type("meter")
        val row = rows(1).single()
        assertEquals("Replace meter", title(row))
        // The description joins the task's parts with " · ".
        assertEquals("Pending · C-2", row.findViewById<TextView>(R.id.search_result_description).text.toString())
        // the selected item is the row's key in the client store
        row.performClick()
        // Offline, the item is a list holding the row's key fields.
        assertEquals(listOf(mapOf("TaskID" to "T-2")), shown.await(10000).value.asMap()["item"])
    }
}
