/*
 * ViewComponent is the base for UI pieces hosted by a ComponentContainer, and it serves as its own
 * LifecycleOwner and CoroutineScope. Instances are built by factories gathered from app plugins
 * and looked up by component id. The expected order is: createView builds the view and calls
 * onViewCreated (CREATED, fires "load"), then onStart or start (STARTED), onResume (RESUMED,
 * orientation check), and finally onDestroy (teardown, fires "close"). Setting header, toolbar or
 * navigation notifies the owner only while this component is its root.
 */
package com.lanritec.mobileclient.sdk.components

import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.transition.Slide
import androidx.transition.Transition
import com.lanritec.mobileclient.sdk.observers.AppPluginsProvider
import com.lanritec.mobileclient.sdk.utils.Boxing
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

abstract class ViewComponent(
    val owner: ComponentContainer,
    activity: FragmentActivity?
) : CoroutineScope, LifecycleOwner {
    companion object {

        /**
         * Merges every plugin's componentDelegates pairs into one map. When two plugins register
         * the same id, toMap keeps the later pair, so that plugin's factory wins.
         */
        private object ComponentFactories : () -> Map<String, (ComponentContainer, FragmentActivity?) -> ViewComponent> {
            override fun invoke(): Map<String, (ComponentContainer, FragmentActivity?) -> ViewComponent> {
                return AppPluginsProvider
                        .default
                        .appPlugins
                        .flatMap { it.componentDelegates.toList() }
                        .toMap()
            }
        }

        /**
         * Built lazily on the first createComponent call, so plugins are read once and later
         * changes to the plugin list are not seen.
         */
        private val componentFactories: Map<String, (ComponentContainer, FragmentActivity?) -> ViewComponent> by lazy(ComponentFactories)

        fun createComponent(
                componentType: ComponentId,
                owner: ComponentContainer,
                activity: FragmentActivity?
        ): ViewComponent? {
            val componentFactory = componentFactories[componentType.id]

            // Returns null when no factory is registered for the id.
            return componentFactory?.invoke(owner, activity)
        }
    }

    /**
     * These eventName strings are the keys passed to dispatchEvent and addEventListener.
     */
    enum class Event(val eventName: String) {
        CLOSE("close"),
        LOAD("load")
    }

    interface FabAction {
        val userInfo: Any?
    }

    data class Header(
        val isHidden: Boolean? = null,
        val appearance: HeaderAppearance? = null,
        val title: String? = null,
        val leftItems: List<HeaderButton>? = null,
        val rightItems: List<HeaderButton>? = null,
        val customLayout: Int? = null,
        val hidesBackButton: Boolean = false
    ) {
        internal var navigation: ComponentLifecycle? = null

        data class HeaderButton(
            val icon: String? = null,
            val title: String? = null,
            val userInfo: Any? = null
        )
    }

    sealed class ToolbarConfig {
        data class ToolbarButton(
                val isHidden: Boolean?,
                val icon: String?,
                val format: String?,
                override val userInfo: Any?
        ) : ToolbarConfig(), FabAction

        data class ToolbarMenu(
                val isHidden: Boolean?,
                val icon: String?,
                val format: String?,
                val expandedIcon: String?,
                val expandedFormat: String?,
                val items: List<ToolbarMenuItem>?
        ) : ToolbarConfig() {
            data class ToolbarMenuItem(
                    val icon: String?,
                    val format: String?,
                    val title: String?,
                    override val userInfo: Any?
            ) : FabAction
        }
    }

    data class Navigation(
        val isDimmed: Boolean? = null
    ) {
        internal var parent: ComponentLifecycle? = null
    }

    lateinit var view: View
    private val contextDelegate = Boxing.of(activity)
    val context: FragmentActivity? by contextDelegate

    private val lifecycleRegistry: LifecycleRegistry by lazy {
        LifecycleRegistry(this)
    }

    /**
     * Parent job for every coroutine launched here; as a SupervisorJob, one failing child does not
     * cancel the others. onDestroy cancels it, which stops all of them.
     */
    private val scope = SupervisorJob()
    /**
     * Listener lists are keyed by event name and kept in registration order.
     */
    private val listeners = mutableMapOf<String, MutableList<((Any?) -> Unit)>>()
    private val viewModelStore = ViewModelStore()
    /**
     * Orientation seen at view creation or at the last updateOrientation; onResume compares
     * against it.
     */
    private var lastOrientation: Int? = null

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    var componentName: String? = null

    /**
     * Each read builds a new Slide toward the END edge; subclasses may override.
     */
    open val layoutParams: Transition
        get() = Slide(
            Gravity.END
        )

    /**
     * Coroutines default to a background dispatcher, so UI work has to switch to Main, as
     * mustRunOnUiThread does.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + scope


    /**
     * Implementations must call the onViewCreated function to set the lifecycleRegistry as
     * CREATED
     */
    abstract fun createView(inflater: LayoutInflater, parent: ViewGroup?): View

    /**
     * return the ViewModelProvider associated
     * with this component
     */
    fun createViewModelProvider(factory: ViewModelProvider.Factory): ViewModelProvider {
        // ViewModels live in this component's own store, which onDestroy clears. Providers built
        // over it share instances for the same key.
        return ViewModelProvider(viewModelStore, factory)
    }

    /**
     * return the ViewModelProvider associated
     * with this component
     */
    fun createDefaultViewModelProvider(): ViewModelProvider {
        // Throws IllegalStateException while context is null.
        return createViewModelProvider(
            ViewModelProvider.AndroidViewModelFactory(
                context?.application ?: throw IllegalStateException("Component not attached")
            )
        )
    }

    fun createChildComponent(componentInfo: ComponentSpec): ViewComponent? {
        return owner.buildComponent(componentInfo)
    }

    /**
     * Must be called by createView implementations. The LOAD event is dispatched synchronously
     * here, so only listeners added before this call receive it.
     */
    open fun onViewCreated(view: View) {
        lastOrientation = context?.resources?.configuration?.orientation
        this.view = view
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        dispatchEvent(Event.LOAD.eventName, null)
    }

    open fun onStart() {
        mustRunOnUiThread {
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
        }
    }
    open fun onResume() {
        mustRunOnUiThread {
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED

            // Example: created in portrait and resumed in landscape, the values differ and
            // updateOrientation runs. A null context on either side also counts as a change.
            if(lastOrientation != context?.resources?.configuration?.orientation) {
                updateOrientation()
            }
        }
    }

    open fun onDestroy() {
        mustRunOnUiThread {
            // The owner is told before the state becomes DESTROYED, and the scope is cancelled
            // last, after the "close" listeners have run.
            owner.replaceComponent(this)
            lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
            viewModelStore.clear()
            dispatchEvent(Event.CLOSE.eventName, null)
            scope.cancel()
        }
    }

    open fun onAction(action: FabAction) {}

    open fun onHeaderButtonClick(button: Header.HeaderButton) {}

    open fun start(configuration: Map<String, Any?>) {
        mustRunOnUiThread {
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
        }
    }

    open fun showError(error: InAppError) {
        val activity = context
        if (activity != null) {
            // view is lateinit, so calling this before onViewCreated throws. A view that is not a
            // ViewGroup shows nothing.
            val errorContainer = (view as? ViewGroup) ?: return

            mustRunOnUiThread {
                error.show(activity, errorContainer)
            }
        }
    }

    /**
     * Overrides should call super so lastOrientation stays current; otherwise every resume sees a
     * change.
     */
    open fun updateOrientation() {
        lastOrientation = context?.resources?.configuration?.orientation
    }

    var header: Header? = null
        set(value) {
            field = value

            // Only the root component triggers owner.addComponent; for any other component the
            // value is just stored.
            if (owner.rootComponent == this) {
                owner.addComponent(this)
            }
        }

    var toolbar: ToolbarConfig? = null
        set(value) {
            field = value

            // Toolbar changes on the root go through owner.showComponent.
            if (owner.rootComponent == this) {
                owner.showComponent(this)
            }
        }

    var navigation: Navigation? = null
        set(value) {
            field = value

            // Navigation changes on the root go through owner.updateComponent.
            if (owner.rootComponent == this) {
                owner.updateComponent(this)
            }
        }

    fun setToolbarVisible(visible: Boolean) {
        // Does nothing without a toolbar. Assigning the copy goes through the toolbar setter, so
        // the owner is refreshed.
        var tool = toolbar ?: return

        toolbar = when (tool) {
            is ToolbarConfig.ToolbarButton -> tool.copy(
                isHidden = !visible,
            )

            is ToolbarConfig.ToolbarMenu -> tool.copy(
                isHidden = !visible
            )
        }
    }

    fun dispatchEvent(eventName: String, data: Any?) {
        // Listeners run in the order they were added, on the caller's thread. Unknown event names
        // do nothing.
        listeners[eventName]?.forEach { it(data) }
    }

    fun addEventListener(eventName: String, listener: (data: Any?) -> Unit) {
        // Duplicates are kept, so adding the same listener twice makes it run twice.
        listeners.getOrPut(eventName) { mutableListOf() }.add(listener)
    }

    fun removeEventListener(eventName: String, listener: (data: Any?) -> Unit) {
        // Matches by equality, so the same lambda instance that was added must be passed; only its
        // first occurrence is removed.
        listeners[eventName]?.remove(listener)
    }

    fun unregister() {
        owner.removeComponent(this)
    }

    private fun mustRunOnUiThread(fn: () -> Unit) {
        // Off the main thread, fn is posted to Main through this scope and runs later; once
        // onDestroy has cancelled the scope, it no longer runs. On the main thread it runs
        // immediately.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            launch(Dispatchers.Main) {
                fn.invoke()
            }
        } else {
            fn.invoke()
        }
    }
}
