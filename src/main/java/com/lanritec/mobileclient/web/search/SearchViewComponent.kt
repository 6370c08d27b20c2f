/*
 * View component that hosts a SearchPanel. Init selects the shared LocalSearchIndex instance, a
 * CDB-backed one when offline is enabled, and installs the default SelectionCallback. start parses
 * the configuration into SearchOptions. onViewCreated needs those options to build the panel and
 * header, so start must run first or the lateinit access throws. The layout state view model
 * supplies search configuration and skin, now and on each change. SearchPlugin can replace the
 * selection listener, and onDestroy clears it.
 */
package com.lanritec.mobileclient.web.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.search.DataCallback
import com.lanritec.mobileclient.lib.search.SearchException
import com.lanritec.mobileclient.lib.search.SearchOptions
import com.lanritec.mobileclient.lib.search.SearchPanel
import com.lanritec.mobileclient.lib.search.data.local.LocalSearchIndex
import com.lanritec.mobileclient.sdk.components.ComponentContainer
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.R
import com.lanritec.mobileclient.web.layout.LayoutState
import com.lanritec.mobileclient.web.layout.LayoutStateViewModel
import com.lanritec.mobileclient.web.layout.header.SearchHeader
import com.lanritec.mobileclient.web.search.data.local.LocalCDBSearchIndex

public class SearchViewComponent(owner: ComponentContainer, activity: FragmentActivity?): ViewComponent(owner, activity) {
    /**
     * Stays null until onViewCreated runs with an available context.
     */
    private var searchView: SearchPanel? = null
    /**
     * Kept separately so that a listener set before the view exists is still passed into the
     * SearchPanel constructor.
     */
    private var selectionListener: DataCallback? = null
    private lateinit var showOptions: SearchOptions

    init {
        // Every new component replaces the global LocalSearchIndex instance.
        LocalSearchIndex.setInstance(
            if (ContainerConfigManager.getContainerConfiguration().offline.enabled)
                LocalCDBSearchIndex()
            else LocalSearchIndex.getOrCreate())
        selectionListener = SelectionCallback()
    }

    /**
     * A null layout state is ignored.
     */
    private fun onPortalConfiguration(layout: LayoutState?) {
        layout?.let {layout  ->
            searchView?.applyConfiguration(layout.search)
            searchView?.applySkin(layout.skin)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.search, container, false)
    }
    override fun onResume() {
        super.onResume()
        searchView?.restoreState()
    }
    override fun onStart() {
        searchView?.saveState()
        super.onStart()
    }
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        this.context?.let { context ->
            val hint = context.getString(R.string.searchHint)
            val dataSource = SearchHeader(hint, null, null)
            searchView = SearchPanel(
                view,
                dataSource,
                showOptions,
                this,
                createDefaultViewModelProvider(),
                selectionListener
            )
            // Components created by SearchPlugin always have displayAsRoot false, so they get
            // searchNested.
            val customLayout = if (showOptions.displayAsRoot) R.layout.searchRoot else R.layout.searchNested

            header = Header(
                isHidden = false,
                customLayout = customLayout,
                hidesBackButton = true
            ).apply {
                // The panel doubles as the header's navigation.
                navigation = searchView
            }

            val layoutStateVM =
                ViewModelProvider(context).get(LayoutStateViewModel::class.java)

            // The current value is applied at once; the observer, tied to this component's
            // lifecycle, handles later changes.
            val currentState = layoutStateVM.state.value
            if (currentState != null) {
                onPortalConfiguration(currentState)
            }
            layoutStateVM.state.observe(this, Observer(::onPortalConfiguration))
        } ?: Logger.error(TAG, "Context not available")
    }

    /**
     * Before the view exists, only the field is updated. Passing null detaches both the panel and
     * the component.
     */
    public fun setSelectionListener(listener: DataCallback?) {
        searchView?.listener = listener
        selectionListener = listener
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Clearing after super.onDestroy leaves the panel with no listener to notify.
        setSelectionListener(null)
    }

    public override fun start(configuration: Map<String, Any?>) {
        super.start(configuration)
        showOptions = SearchOptions(configuration)
    }

    inner class SelectionCallback : DataCallback {
        override fun onDataReceived(value: Map<String, Any?>) {
            // Forwards the selected data as a "userselect" event from this component.
            this@SearchViewComponent.dispatchEvent(EVENT_USER_SELECT, value)
        }

        override fun onCategorySelected(error: SearchException) {
            //no op
        }
    }

    companion object {
        private const val TAG = "SearchViewComponent"

        private const val EVENT_USER_SELECT = "userselect"
    }
}
