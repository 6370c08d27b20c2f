package com.lanritec.mobileclient.sdk.observers

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import com.lanritec.mobileclient.sdk.components.ComponentContainer
import com.lanritec.mobileclient.sdk.components.ViewComponent

/**
 * Defines a pluggable application lifecycle-aware interface.
 * Provides possibility to register new components and fix exposed declarations list dynamically.
 */
abstract class AppPlugin : DefaultLifecycleObserver {

    /**
     * : only for internal API calls
     */
    internal val declarationSources = mutableListOf<(() -> Set<String>)>()

    /**
     * : only for internal API calls
     */
    internal val componentDelegates: MutableMap<String, (ofContainer: ComponentContainer, type: FragmentActivity?) -> ViewComponent> =
        mutableMapOf()

    /**
     * Allows adding a single declaration to the exposed declarations list
     * @param declarationHandler function that returns the name of declaration
     */
    fun addDeclaration(declarationHandler: () -> String?) {
        // Wrapping the handler adapts a single name to the set-based source list, so every source
        // is read the same way.
        declarationSources.add(SingleDeclarationSupplier(declarationHandler))
    }

    /**
     * Allows adding multiple declarations to the exposed declarations list
     * @param declarationHandler function that returns the set of names of declarations
     */
    fun addDeclarationSet(declarationHandler: () -> Set<String>) {
        // Sources are only stored here and run later, each time the list is read, so a handler can
        // return a different set on each call.
        declarationSources.add(declarationHandler)
    }

    /**
     * Allows registering new components
     * @param componentName component name
     * @param instantiationDelegate function that creates new instances of [ViewComponent]
     */
    fun registerComponent(
        componentName: String,
        instantiationDelegate: (ofContainer: ComponentContainer, type: FragmentActivity?) -> ViewComponent
    ) {
        // A second registration under the same name replaces the earlier delegate; the last one
        // wins.
        componentDelegates[componentName] = instantiationDelegate
    }
}
