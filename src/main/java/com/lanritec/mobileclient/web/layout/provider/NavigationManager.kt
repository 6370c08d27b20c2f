/*
 * Coordinates the component stacks inside the root view: each stack has a host view registered by
 * id, and the selected navigation item picks which stack is active. Pushes land on the selected
 * stack and pops leave the one below on top, each animated with a component's layoutParams
 * transition; the covered or popped view is hidden or removed only once that transition stops.
 * selectStack records the pending target, switchStack swaps host visibility, and notifyChange
 * shows the new top, calling the change handler and onResume.
 */
package com.lanritec.mobileclient.web.layout.provider

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isVisible
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.web.LayoutRes
import com.lanritec.mobileclient.web.layout.views.ComponentViewGroup
import com.lanritec.mobileclient.web.layout.views.PortalViewGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NavigationManager(private val rootView: PortalViewGroup,
                                 private val navigationModel: NavigationModel,
                                 private val activeComponentChangeHandler: (ComponentStack) -> Unit) : StateProvider {
    private var previousStackId: String? = null
    private var currentStackId: String? = null
    private val stacks = StackRegistry()
    private var changeJob: Job? = null

    /**
     * Null when no stack is registered under the selected item's id.
     */
    override fun getState(): ComponentStack? = stacks.find(selectedId)


    @Synchronized
    fun clearAll() {
        // Each stack destroys its components and empties its host before the registry forgets it.
        for (it in stacks.stacks.values)
            it.clear()
        stacks.clear()
    }

    fun removeStack(stackId: String) {
        stacks.removeStack(stackId)
    }

    /**
     * Components above the given one are destroyed, top first, and its stack is then
     * force-selected, so the component is brought to the front.
     */
    @Synchronized
    fun removeComponent(component: ViewComponent) {
        // Every stack holding the component is handled, and each is force-selected in turn.
        for ((id, stack) in stacks.stacks) {
            if (stack.contains(component)) {
                stack.itemsBelow(component).forEach {
                    it.onDestroy()
                }
                selectStack(id, true)
            }
        }
    }

    /**
     * Comes from the model, so it is "0" until something is selected.
     */
    val selectedId: String
        get() = navigationModel.selected.itemId

    val currentSize: Int
        get() = stacks.find(selectedId)?.size ?: 0

    val topComponent: ViewComponent?
        get() = getState()?.top

    @Synchronized
    fun restoreSelection(): Boolean {
        val selectedId = selectedId
        val fallback = {
            when {
                // stackIds joins every key with ", ", so with a single stack "home" this selects
                // "home" unless it is already selected.
                stacks.size > 0 && selectedId != stacks.stackIds -> {
                    navigationModel.select(stacks.stackIds, false)
                    true
                }
                else -> false
            }
        }
        // No stack for the selection, or a stack holding one component, goes to the fallback, so
        // the bottom component is never destroyed here; otherwise the top is destroyed.
        val stack = stacks.find(selectedId) ?: return fallback()
        return when {
            stack.size == 1 -> return fallback()
            else -> stack.top?.let {
                it.onDestroy()
                true
            } ?: fallback()
        }
    }

    private fun notifyChange(stack: ComponentStack) {
        val updateState: (ComponentStack) -> Unit = {
            changeJob = null
            currentStackId = null
            it.top?.apply {
                view.visibility = View.VISIBLE
                activeComponentChangeHandler(it)
                onResume()
            }
        }

        // A pending switch to another stack, e.g. currentStackId "b" while stack "a" changes,
        // defers the update by 400 ms, launched from the top component; with no top nothing is
        // scheduled.
        if (currentStackId != null && currentStackId != stack.stackId) {
            changeJob = stack.top?.launch(Dispatchers.Main) {
                delay(400)
                updateState(stack)
            }
        } else {
            // Otherwise any deferred update is cancelled so it cannot override this immediate one.
            changeJob?.cancel()
            updateState(stack)
        }
    }

    @Synchronized
    fun popComponent(component: ViewComponent) {
        stacks.stacks.forEach { entry ->
            val stack = entry.value
            // Only acts when the component is the top; a component lower down is left alone.
            if (stack.top == component) {
                stack.removeTop()?.also { it ->
                    stack.top?.view?.apply {
                        isVisible = true
                    }

                    // The removed component's layoutParams serve as its transition; its view stays
                    // in the host until the transition ends, is cancelled or pauses.
                    val transition = it.layoutParams.apply {
                        addListener(object : TransitionListenerAdapter() {
                            @Synchronized
                            private fun finishTransition(transition: Transition) {
                                transition.removeListener(this)
                                stack.host.removeView(it.view)
                            }

                            override fun onTransitionCancel(transition: Transition) {
                                finishTransition(transition)
                            }

                            override fun onTransitionPause(transition: Transition) {
                                finishTransition(transition)
                            }

                            override fun onTransitionEnd(transition: Transition) {
                                finishTransition(transition)
                            }
                        })
                    }
                    TransitionManager.beginDelayedTransition(stack.host, transition)
                    // Set after beginDelayedTransition so the hide is animated.
                    it.view.visibility = View.GONE
                    it.onStart()
                    if (stack.isVisible()) {
                        notifyChange(stack)
                    }

                    // An emptied stack sends the selection back to the previous stack; with no
                    // previous id only currentStackId is cleared.
                    if (stack.size == 0 && stack.stackId != previousStackId) {
                        selectStack(previousStackId, true)
                    }
                }
            }
        }
    }

    @Synchronized
    fun pushComponent(component: ViewComponent): Boolean {
        // A stack registered under the component's own name takes it at index 0, beneath existing
        // entries, and its overlay is cleared; the root overlay is kept only for
        // "#portal_component_id#".
        val stack = stacks.find(component.componentName)
        if (stack != null) {
            stack.addComponent(component, 0)
            stack.host.removeOverlay()
            if (component.componentName != "#portal_component_id#") {
                rootView.removeOverlay()
            }
            return true
        }

        // Otherwise the component goes on top of the selected stack, or false is returned when
        // that stack is missing.
        val topStack = stacks.find(selectedId) ?: return false
        topStack.top?.also { topComponent ->
            val transition = component.layoutParams.apply {
                addListener(object : TransitionListenerAdapter() {
                    @Synchronized
                    private fun finishTransition(transition: Transition) {
                        transition.removeListener(this)
                        // The old top is hidden only if it has not become the top again, for
                        // example after the new one was popped.
                        if (this@NavigationManager.topComponent != topComponent) {
                            topComponent.view.visibility = View.GONE
                        }
                    }

                    override fun onTransitionPause(transition: Transition) {
                        finishTransition(transition)
                    }

                    override fun onTransitionCancel(transition: Transition) {
                        finishTransition(transition)
                    }

                    override fun onTransitionEnd(transition: Transition) {
                        finishTransition(transition)
                    }
                })
            }
            TransitionManager.beginDelayedTransition(topStack.host, transition)
            topComponent.onStart()
        }

        topStack.addComponent(component).view.visibility = View.VISIBLE
        if (topStack.isVisible()) {
            notifyChange(topStack)
        }
        return true
    }

    @Synchronized
    fun createStack(id: String, context: Context): ComponentStack {
        // Inflated without attaching so it can be added to rootView explicitly after registration.
        val host = LayoutInflater.from(context).inflate(LayoutRes.component_stack, rootView, false) as ComponentViewGroup
        val stack = ComponentStack(id, host)
        stacks.register(id, stack)
        rootView.addView(host)
        return stack
    }

    fun selectStack(stackId: String?, force: Boolean) {
        // Recorded so notifyChange can tell a pending switch apart; a null id clears it while the
        // model ignores the request.
        currentStackId = stackId
        navigationModel.select(stackId, force)
    }

    fun restorePrevious() {
        previousStackId?.also {
            selectStack(it, true)
        }
    }

    /**
     * Replaces any earlier listener, since the model holds just one.
     */
    fun addSelectionListener(callback: (NavigationModel.Selection, NavigationModel.Selection) -> Unit) {
        navigationModel.selectionListener = callback
    }

    @Synchronized
    fun switchStack(currentId: String, newId: String) {
        val currentStack = stacks.find(currentId)
        val newStack = stacks.find(newId)
        currentStack?.also { it ->
            it.host.visibility = View.GONE
            it.top?.onStart()
            // Reselecting the same stack keeps the earlier previous id.
            if (newId != currentId) {
                previousStackId = currentId
            }
        }
        // notifyChange here runs at once when the new id matches the one selectStack recorded.
        newStack?.also {
            it.host.visibility = View.VISIBLE
            notifyChange(it)
        }
    }
}
