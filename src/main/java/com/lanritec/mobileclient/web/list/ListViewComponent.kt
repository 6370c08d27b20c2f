/*
 * Shows a configurable, searchable list backed by a cursor data source, which is either a local
 * client store or a remote source, with pull-to-refresh and FAB actions. start parses the
 * configuration, picks the data source and calls refresh. refresh prepares the source, then
 * queryForItems runs the current search text and swaps the resulting cursor into the RecyclerView
 * adapter. onViewCreated builds the views and adapter and then unlocks the mutex, so cursor swaps
 * wait until an adapter exists. Item clicks and FAB actions leave the component as events through
 * dispatchEvent.
 */
package com.lanritec.mobileclient.web.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanritec.mobileclient.lib.MainActivity.InAppCommonErrorInfo
import com.lanritec.mobileclient.lib.MainActivity.InAppErrorInfo
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.configuration.LocaleConfiguration
import com.lanritec.mobileclient.lib.list.ListAction
import com.lanritec.mobileclient.lib.list.ListConfiguration
import com.lanritec.mobileclient.lib.list.ListItemCursorAdapter
import com.lanritec.mobileclient.lib.list.data.CursorQueryExecutor
import com.lanritec.mobileclient.sdk.components.ComponentContainer
import com.lanritec.mobileclient.sdk.components.HeaderComponent
import com.lanritec.mobileclient.sdk.components.InAppError
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.components.ViewComponent.FabAction
import com.lanritec.mobileclient.sdk.components.ViewComponent.Header
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.skin.ContainerFormat
import com.lanritec.mobileclient.sdk.skin.SkinConfig
import com.lanritec.mobileclient.sdk.skin.backgroundColorInt
import com.lanritec.mobileclient.web.DrawableRes
import com.lanritec.mobileclient.web.IdRes
import com.lanritec.mobileclient.web.LayoutRes
import com.lanritec.mobileclient.web.StringIds
import com.lanritec.mobileclient.web.layout.LayoutStateViewModel
import com.lanritec.mobileclient.web.layout.header.SearchHeader
import com.lanritec.mobileclient.web.clientstore.ClientStoreListDataSource
import com.lanritec.mobileclient.web.clientstore.RemoteListDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The component is its own SearchView listener and hands itself to SearchHeader, so typing in the
 * header's search field drives query and queryForItems.
 */
internal class ListViewComponent (
    owner: ComponentContainer,
    fragmentActivity: FragmentActivity?
) : ViewComponent(owner, fragmentActivity), SearchView.OnQueryTextListener {

    /**
     * View references stay null until onViewCreated finds them, and every use goes through safe
     * calls.
     */
    private var recyclerView: RecyclerView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var emptyLayout: LinearLayout? = null
    private var emptyText: TextView? = null

    private var listData: ListConfiguration? = null
    private var layoutConfig: LocaleConfiguration? = null

    /**
     * Set in start to ClientStoreListDataSource or RemoteListDataSource, depending on the offline
     * client store setting.
     */
    private var dataSource: CursorQueryExecutor? = null

    private var skin: SkinConfig? = null

    /**
     * Current search text, where empty means the unfiltered list. refresh reruns it, and
     * SearchHeader reads it through the lambda passed in updateHeader.
     */
    private var query: String = ""

    /**
     * True from the start of refresh until prepare finishes; onViewCreated uses it to restore the
     * spinner when the view is built mid-load.
     */
    private var isLoading = false

    // Starts locked; released once the list view has been set up
    private val mutex = Mutex(true)

    /**
     * Each click sends the item, resolved against the data source, and its userInfo as an event
     * named by the action type, then clears focus from the search field.
     */
    private fun createAdapter(): ListItemCursorAdapter {
        return ListItemCursorAdapter(skin, listData) { type, _, item, userInfo, _ ->
            val eventInfo = mapOf("item" to item.resolveValue(dataSource), "userInfo" to userInfo)
            Logger.debug(TAG, "User clicked: $userInfo")
            dispatchEvent(type.eventName, eventInfo)
            val header = header?.navigation as? SearchHeader
            header?.searchView?.clearFocus()
        }
    }

    private fun queryForItems (query: String) {

        // Stop any running scroll before the adapter's items are changed
        recyclerView?.stopScroll()
        // A null cursor means the source could not answer yet, so the adapter and empty view are
        // left as they were.
        dataSource?.find(query) { cursor ->
            if (cursor == null) {
                Logger.warning(TAG, "Querying failed, db not ready yet")
                return@find
            }
            // Once the component's scope is cancelled no adapter will take the cursor, so it is
            // closed here.
            if (!isActive) {
                Logger.warning(TAG, "Job was cancelled, closing cursor")
                cursor.close()
                return@find
            }
            // Waits on the mutex, so a result that arrives before onViewCreated unlocks it is held
            // until the adapter exists. The adapter takes ownership of the cursor; without an
            // adapter the cursor is closed and null is returned.
            val adapter = mutex.withLock { // cursor changes on the adapter are serialized
                (recyclerView?.adapter as? ListItemCursorAdapter)?.also { adapter ->
                    adapter.changeCursor(cursor, this)
                } ?: run {
                    Logger.error(TAG, "ListRecycleView.adapter is null, cannot change cursor")
                    cursor.close()
                    null
                }
            }

            // Runs on the main dispatcher because it touches views.
            launch(Dispatchers.Main) {
                // The empty message depends on whether a search is active.
                if (query.isNotEmpty()) {
                    emptyText?.text = view.context.getString(StringIds.noResults)
                } else {
                    emptyText?.text = view.context.getString(StringIds.noItems)
                }
                // The empty view shows when there is no adapter or it has no items: itemCount 0
                // makes takeIf return null, so isVisible is true, while itemCount 3 hides it.
                emptyLayout?.isVisible = !(adapter?.itemCount?.takeIf { it > 0 } != null)
            }
        }
    }

    /**
     * Layout is frozen and isLoading set while the source prepares, and the old cursor is closed
     * first. On success the current query is run again, and both outcomes clear the spinner and
     * unfreeze layout on the main dispatcher.
     */
    private fun refresh() {
        recyclerView?.suppressLayout(true)
        isLoading = true

        val adapter = recyclerView?.adapter as? ListItemCursorAdapter
        // Uses the item count from before the old cursor is closed.
        emptyLayout?.isVisible = adapter?.itemCount?.takeIf { it > 0 } == null
        adapter?.closeCursor()

        dataSource?.prepare { exception, httpStatusCode ->
            if (exception != null) {
                Logger.error(TAG, "Failed to load list data", exception)
                launch(Dispatchers.Main) {
                    isLoading = false
                    recyclerView?.suppressLayout(false)
                    refreshLayout?.setRefreshing(false)
                }
                when {
                    httpStatusCode == 0 ->
                        showError(InAppCommonErrorInfo.NO_CONNECTION_INFO)
                    httpStatusCode >= 400 ->
                        showError(InAppCommonErrorInfo.COMMON_ERROR_INFO)
                }
            } else {
                queryForItems(query)
                launch(Dispatchers.Main) {
                    isLoading = false
                    recyclerView?.suppressLayout(false)
                    refreshLayout?.setRefreshing(false)
                }
            }
        }
    }

    /**
     * Builds a search header with the back button hidden; the title also fills the search hint.
     */
    private fun updateHeader(headerComponent: HeaderComponent?) {
        val header = Header(
            false,
            title = headerComponent?.title?.value,
            hidesBackButton = true,
            customLayout = LayoutRes.searchHeader
        )

        // The lambda is evaluated each time it is called, so the header always reads the current
        // query.
        header.navigation = SearchHeader(
            headerComponent?.title?.value,
            context?.getString(StringIds.searchHint, headerComponent?.title?.value),
            this,
            {query}
        )

        this.header = header
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(LayoutRes.listLayout, container, false)
    }

    override fun onAction(action: FabAction) {
        dispatchEvent("fabItemClick", action)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Everything below needs a context; without one only an error is logged.
        context?.run {
            updateHeader(listData?.header)

            toolbar = listData?.fab

            // Restores the spinner if a refresh began before the view existed, and wires
            // pull-to-refresh to refresh.
            refreshLayout = view.findViewById<SwipeRefreshLayout>(IdRes.refreshLayout).apply {
                setRefreshing(isLoading)
                setOnRefreshListener { refresh() }
            }
            emptyLayout = view.findViewById(IdRes.emptyLayout)
            emptyText = view.findViewById(IdRes.emptyText)

            // Skin comes from the shared LayoutStateViewModel state and is null when that state is
            // unset.
            skin = ViewModelProvider(this).get(LayoutStateViewModel::class.java).let { model ->
                model.state.value?.skin
            }

            launch(Dispatchers.Main) {
                skin?.let { skin -> header?.navigation?.applySkin(skin) }
            }

            // The background color applies only when the content has a format and the skin has a
            // container for that format key with a content background color.
            listData?.content?.format?.let { format ->
                skin?.containers?.get(ContainerFormat.Key(format))?.content?.backgroundColorInt?.let { color ->
                    view.setBackgroundColor(color)
                }
            }

            val adapter = createAdapter()

            recyclerView = view.findViewById<RecyclerView>(IdRes.recyclerView)?.apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(this@run)

                with (
                    DividerItemDecoration(
                        this@run,
                        DividerItemDecoration.VERTICAL
                    )
                ) {
                    val dividerDrawable = ContextCompat.getDrawable(this@run, DrawableRes.divider)
                        ?: return
                    setDrawable(dividerDrawable)
                    this@apply.addItemDecoration(this)
                }

                addOnScrollListener(
                    object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)

                            // Prefetching starts as soon as the user begins dragging.
                            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                (recyclerView.adapter as? ListItemCursorAdapter)?.paging?.prefetch ()
                            }
                        }

                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            // Freezes layout if the list scrolls during a refresh; refresh
                            // unfreezes it when prepare finishes.
                            if (refreshLayout?.isRefreshing == true) {
                                recyclerView.suppressLayout(true)
                            }
                        }
                    }
                )

                // The adapter is attached after the layout manager, divider and scroll listener
                // are set up.
                this.adapter = adapter
            }

            // Lets waiting cursor swaps in queryForItems proceed now that the adapter is attached.
            mutex.unlock()
        } ?: run {
            Logger.error(TAG, "Context not available")
        }
    }

    /**
     * Closes the old adapter's cursor and installs a new adapter, then reloads so the new adapter
     * gets a fresh cursor.
     */
    override fun updateOrientation(){
        super.updateOrientation()
        (recyclerView?.adapter as? ListItemCursorAdapter)?.closeCursor()
        recyclerView?.adapter = createAdapter()
        refresh()
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // A null submission becomes empty, which queries the full list; returning true marks the
        // submission as handled.
        this.query = query ?: ""
        queryForItems(this.query)
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // The SearchView never submits empty text, so an emptied search (typed away or cleared
        // with its button) queries the full list here. Returning false leaves text changes to the
        // SearchView's default handling; other filtering happens on submit.
        if (newText.isNullOrEmpty()) onQueryTextSubmit(newText)
        return false
    }

    /**
     * The error's button shows the toolbar again and retries with refresh, and the toolbar stays
     * hidden while the error is shown. Nothing happens without a context.
     */
    fun showError(info: InAppErrorInfo) {
        context?.run {
            val error = InAppError(
                info.icon,
                getString(info.message),
                getString(info.buttonLabel)
            ) {
                setToolbarVisible(true)
                refresh()
            }

            setToolbarVisible(false)

            super.showError(error)
        }
    }

    /**
     * Closes the data source and the adapter's cursor before the base teardown.
     */
    override fun onDestroy() {
        dataSource?.close()
        (recyclerView?.adapter as? ListItemCursorAdapter)?.closeCursor()
        super.onDestroy()
    }

    override fun start(configuration: Map<String, Any?>) {
        super.start(configuration)

        // The map is cast to non-null values for ListConfiguration.
        val listConfiguration = ListConfiguration(configuration as Map<String, Any>)
        listData = listConfiguration
        // The locale is read only when a context is available.
        layoutConfig = (context?.let {
            ViewModelProvider(it).get(LayoutStateViewModel::class.java)
        }
        )?.state?.value?.locale

        updateHeader(listConfiguration.header)

        // Only the root component sets the FAB here, while onViewCreated sets it for any
        // component.
        if (owner.rootComponent == this) {
            toolbar = listConfiguration.fab
        }

        // The client store source gets this component as its coroutine scope, and the remote
        // source also gets the locale.
        dataSource =
            if (ContainerConfigManager.getContainerConfiguration().offline.clientStore.enabled) {
                ClientStoreListDataSource(listConfiguration, scope = this)
            } else {
                RemoteListDataSource(listConfiguration, layoutConfig, this)
            }

        // Starts the first load; its cursor swap waits on the mutex until onViewCreated has run.
        refresh()
    }

    companion object {
        private const val TAG = "ListViewComponent"
    }
}
