/*
 * Hosts view components inside a fragment whose concrete layout is picked by createLayout from a
 * LayoutType. onViewCreated builds the PortalComponent and the PortalLayoutManager presenter, and
 * the container callbacks later hand their work to that presenter, so those callbacks depend on
 * onViewCreated having run first. Calls that need a result are run on the main thread through
 * runBlockingOnUiThread, while fire-and-forget callbacks launch on Dispatchers.Main in the
 * fragment's own coroutine scope. Components marked modal bypass the presenter and open in a
 * separate fragment over the activity content. configurePortal holds back the state and skin until
 * the lifecycle reaches onStart.
 */
package com.lanritec.mobileclient.web.layout

import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.configuration.LayoutType
import com.lanritec.mobileclient.sdk.components.ComponentContainer
import com.lanritec.mobileclient.sdk.components.ComponentSpec
import com.lanritec.mobileclient.sdk.components.InAppError
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.sdk.components.WebViewComponent
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.layout.header.PortalLayoutManager
import com.lanritec.mobileclient.web.layout.views.ComponentFragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Base class for providing the layout initializer
 */
sealed class PortalLayout : Fragment(), ComponentContainer, CoroutineScope {

    // component management objects
    internal lateinit var component: PortalComponent
    /**
     * Assigned in onViewCreated. Reading it earlier, for example from a container callback or from
     * onDestroyView, throws UninitializedPropertyAccessException.
     */
    internal lateinit var presenter: PortalLayoutManager

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others launched here.
     * Cancelling it in onDestroy drops any launched work that has not yet run.
     */
    private val job = SupervisorJob()

    /**
     * A launch without an explicit dispatcher would run on Default, but every launch in this class
     * passes Dispatchers.Main.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    /**
     * Return the layout ID for this portal
     */
    @get:LayoutRes
    abstract val layoutResId: Int

    /**
     * Layout-type-specific initialization
     */
    abstract fun initLayout(binding: okhttp3.HttpUrl.Builder)

    /**
     * Perform layout-type-specific setup
     */
    abstract fun setupView(rootView: View)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // we have a Menu
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResId, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is cleared along with the view, and the next onViewCreated replaces it
        // with a new instance.
        presenter.clear()
    }

    override fun onDestroy() {
        // Teardown runs in this order: the portal component first, then any outstanding coroutines
        // are cancelled, then the fragment's own destruction.
        component.onDestroy()
        job.cancel()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter takes the component, so the component must be created first. showPortal
        // runs only after both fields are assigned, so any callback it triggers finds them set.
        run {
            // create objects
            component = PortalComponent(this, activity)
            presenter = PortalLayoutManager(this, component)
            component.showPortal(this)

        }

        // Subclass setup runs last, when component and presenter already exist.
        this.setupView(view)
    }

    /**
     * Setup the initial state of the portal
     */
    fun configurePortal(portalConfiguration: LayoutState){
        // Applied once the lifecycle reaches onStart
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // If the lifecycle is already started when the observer is added, this runs
            // immediately. The observer then removes itself, so a later stop and restart does not
            // apply the configuration again.
            override fun onStart(owner: LifecycleOwner) {
                // The state is set inside the lifecycle callback, while the skin is applied in a
                // separate launch on the main dispatcher.
                viewModel.state.value = portalConfiguration
                // apply skin
                launch(Dispatchers.Main) {
                    presenter.applySkin(portalConfiguration.skin)
                }
                owner.lifecycle.removeObserver(this)
            }
        })
    }


    val viewModel: LayoutStateViewModel
        get() {
            // This is scoped to the activity, so every access returns the same instance shared
            // across that activity. It throws if the fragment is not attached.
            return ViewModelProvider(requireActivity()).get(LayoutStateViewModel::class.java)
        }

    override fun buildComponent(componentInfo: ComponentSpec): ViewComponent? {
        // Handle blocking on UI thread
        return runBlockingOnUiThread {
            return@runBlockingOnUiThread createViewComponent(componentInfo);
        }
    }

    /**
     * Check if it's ok to try to execute on the current thread, or if it needs to use the Main thread (Dispatchers.Main)
     */
    private fun <T> runBlockingOnUiThread(block: () -> T): T {
        // The code compares loopers. On the main thread the block runs directly, because blocking
        // the main thread to wait on itself would never finish. From any other thread the caller
        // blocks until the main thread has run the block and returned its value.
        return if (Looper.getMainLooper() != Looper.myLooper()) {
            runBlocking(Dispatchers.Main) { block() }
        } else {
            block()
        }
    }

    /**
     * Create the component provided by the component specification
     */
    private fun createViewComponent(componentInfo: ComponentSpec): ViewComponent? {
        // A null result stops the build here and returns null to buildComponent.
        val component = ViewComponent.createComponent(componentInfo.type, this, activity)
        if (component == null) {
            Logger.error(TAG, "Unable to create ViewComponent")
            return null
        }
        component.componentName = componentInfo.label
        component.start(componentInfo.props)
        // Only a Boolean true makes the component modal. A missing key, null, or a non-Boolean
        // value such as the string "true" all count as false.
        val isModal = componentInfo.props["modal"] as? Boolean ?: false
        if (isModal == true) {
            // Modal components go to their own fragment and are never passed to
            // presenter.pushComponent.
            showInModal(component)
        }
        else if (presenter.pushComponent(component)) {
            if (component is WebViewComponent) {
                // pageLoaded is set from the container's webView refreshEnabled flag, and only
                // after a successful push.
                component.pageLoaded = (ContainerConfigManager.getContainerConfiguration().components.webView.refreshEnabled)
            }
        } else {
            Logger.error(TAG, "Unable to attach given ViewComponent to View hierarchy")
            return null
        }

        return component
    }

    override fun addComponent(component: ViewComponent) {
        // Each of these callbacks returns at once. The presenter call runs later on the main
        // thread and is skipped if the job has been cancelled.
        launch(Dispatchers.Main) {
            presenter.scheduleHeaderUpdate()
        }
    }

    override fun isEmpty(): Boolean {
        // Unlike the other callbacks, this one needs an answer, so it blocks until the main thread
        // replies.
        return runBlockingOnUiThread { presenter.isStackEmpty() }
    }

    override fun getRootComponent(): ViewComponent? {
        // This reads from the presenter on the caller's thread without switching to main.
        return presenter.getCurrentComponent();
    }

    override fun replaceComponent(component: ViewComponent) {
        launch(Dispatchers.Main) {
            presenter.popComponent(component)
        }
    }

    override fun showComponent(component: ViewComponent) {
        launch(Dispatchers.Main) {
            presenter.updateFab()
        }
    }

    override fun updateComponent(component: ViewComponent) {
        launch(Dispatchers.Main) {
            presenter.refreshFooter()
        }
    }

    override fun hideComponent(component: ViewComponent) {
        launch(Dispatchers.Main) {
            presenter.updateHeader()
        }
    }

    override fun removeComponent(component: ViewComponent) {
        launch(Dispatchers.Main) {
            presenter.removeComponent(component)
        }
    }

    // Notify the current component of configuration changes
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val component = presenter.getCurrentComponent()
        component?.updateOrientation()
    }

    fun showError(error: InAppError) {
        // Nothing is shown if the fragment is detached or its view has no ViewGroup parent. The
        // error is shown in that parent, on the main thread.
        val context = context ?: return;
        (view?.parent as? ViewGroup)?.let {
            launch(Dispatchers.Main) {
                error.show(context, it)
            }
        }
    }

    //================================================================================
    // Private
    //================================================================================
    private fun showInModal(component: ViewComponent) {
        val inflater = this.layoutInflater;
        val componentView = component.createView(inflater, null);
        component.onViewCreated(componentView);
        val window = ViewCompat.getRootWindowInsets(requireView())
        val insets = window?.getInsets(WindowInsetsCompat.Type.systemBars())
        // The top padding is set to the system-bar top inset, while left, right and bottom keep
        // their values. For example, a 24 px status bar gives a top padding of 24. If insets are
        // not available yet, the top padding becomes 0.
        val topPadd = insets?.top ?: 0
        componentView.setPadding(componentView.paddingLeft, topPadd, componentView.paddingRight, componentView.paddingBottom);

        if (component is WebViewComponent) {
            // Prevent JavaScript from opening new windows automatically
            val webview = component.webView
            webview.settings.javaScriptCanOpenWindowsAutomatically = false
        }

        activity?.let {
            it.supportFragmentManager.let { fragmentManager ->
                val modalFragment = ComponentFragment.newInstance(component);
                // The modal is added on android.R.id.content, the activity's content root, and
                // placed on the back stack so that Back removes it.
                fragmentManager
                    .beginTransaction()
                    .add(android.R.id.content, modalFragment, "ModalFragment")
                    .addToBackStack("ModalFragment")
                    .commit()

                // When the component is destroyed, the back stack is popped only if a fragment
                // tagged ModalFragment is still found. This avoids a second pop when Back has
                // already closed the modal.
                component.lifecycle.addObserver(object:DefaultLifecycleObserver {
                    override fun onDestroy(owner: LifecycleOwner) {
                        fragmentManager.findFragmentByTag("ModalFragment")?.let {
                            fragmentManager.popBackStack();
                        }
                        owner.lifecycle.removeObserver(this);
                    }
                });
            };
        };

    }

    companion object {
        private const val TAG = "PortalLayout"

        fun createLayout(layoutType: LayoutType): PortalLayout {
            // The when expression has no else branch and so must cover every LayoutType. Adding a
            // new value fails compilation here until it is mapped.
            return when (layoutType) {
                LayoutType.TabBar -> MainNavPortalLayout()
                LayoutType.Legacy -> LegacyPortalLayout()
            }
        }

    }
}
