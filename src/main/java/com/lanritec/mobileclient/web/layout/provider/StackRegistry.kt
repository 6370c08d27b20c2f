/*
 * Maps stack ids to stacks; a repeated id replaces the earlier stack, and removing a stack also
 * hides its host view.
 */
package com.lanritec.mobileclient.web.layout.provider

import androidx.core.view.isVisible

class StackRegistry {
    val stacks = mutableMapOf<String, ComponentStack>()

    fun register(id: String, stack: ComponentStack) {
        stacks[id] = stack
    }

    fun clear() {
        stacks.clear()
    }

    fun find(id: String?): ComponentStack? = if (id == null) {
        null
    } else {
        stacks[id]
    }

    /**
     * Keys are joined with ", ", so a single stack yields just its id.
     */
    val stackIds: String get() = stacks.keys.joinToString()

    val size: Int get() = stacks.size

    fun removeStack(stackId: String) {
        stacks.remove(stackId)?.also {
            it.host.isVisible = false
        }
    }
}
