package com.lanritec.mobileclient.web.layout.provider

import android.view.LayoutInflater
import android.view.View
import com.lanritec.mobileclient.sdk.components.ViewComponent
import com.lanritec.mobileclient.web.layout.views.ComponentViewGroup

/**
 * Keeps the reference to the parent view and the stack of contained views
 */
class ComponentStack(public val stackId: String, public val host: ComponentViewGroup) {
    /**
     * Components are kept bottom to top, so the last element is the top of the stack.
     */
    private val components = ArrayList<ViewComponent>()

    fun clear() {
        for (it in components) {
            it.onDestroy()
        }
        host.removeAllViews()
    }

    fun contains(component: ViewComponent) = components.contains(component)

    /**
     * The component must be in the stack. The result excludes it and runs from the top down to
     * it, so each one is the top when it is destroyed.
     */
    fun itemsBelow(to: ViewComponent): Iterable<ViewComponent> {
        val list = components.reversed()
        return list.subList(0, list.indexOf(to))
    }

    operator fun get(index: Int): ViewComponent? = components.getOrNull(index)

    /**
     * This is null when the stack is empty, because getOrNull(-1) returns null.
     */
    val top get() = get(size - 1)

    val size get() = components.size

    /**
     * The same index is given to the host, so the child order of the host matches the list order.
     * The default of -1 appends the component at the top.
     */
    fun addComponent(component: ViewComponent, index: Int = -1): ViewComponent {
        val subview = component.createView(LayoutInflater.from(host.context), host)
        host.addView(subview, index)
        if (index > -1) {
            components.add(index, component)
        } else {
            components.add(component)
        }
        // This runs only after the view is attached to the host and the component is recorded.
        component.onViewCreated(subview)
        return component
    }

    fun isVisible(): Boolean = host.visibility == View.VISIBLE

    /**
     * This returns null on an empty stack. The component's view stays in the host, so the caller
     * must remove it.
     */
    fun removeTop(): ViewComponent? {
        return if (components.isEmpty()) null else components.removeAt(components.size - 1)
    }
}
