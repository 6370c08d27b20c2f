package com.lanritec.mobileclient.sdk.observers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * This registry is responsible for lifecycle observers registration, attaching and detaching them
 */
class LifecycleObserverRegistry {

    /**
     * Observers are attached in the order they were added.
     */
    private val observers = mutableListOf<LifecycleObserver>()

    /**
     * adds observer to the registry
     */
    fun addObserver(observer: LifecycleObserver) {
        observers.add(observer)
    }

    /**
     * attaches observers to the provided lifecycle object
     */
    fun attachObservers(lifecycle: Lifecycle) {
        for (observer in observers) {
            // Attaching twice to the same lifecycle repeats the whole loop over the list.
            lifecycle.addObserver(observer)
        }
    }

    /**
     *  Registers [AppPlugin]s with the provided [AppPluginsProvider], if any;
     *  in case no [AppPluginsProvider] was provided, it provide default implementation if possible
     */
    fun registerPlugins() {
        // Loading this class by name is expected to set the default provider as a side effect; if
        // the class is missing, no default plugins are registered.
        if (AppPluginsProvider.isDefaultSet.not()) {
            // initialize default plugins list if possible
            try {
                Class.forName("com.lanritec.mobile.plugins.DefaultApplicationPluginsFactory")
            } catch (e: ClassNotFoundException) {
                // default plugins module is not part of the app
            }
            if (AppPluginsProvider.isDefaultSet.not()) {
                return
            }
        }

        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val plugins = AppPluginsProvider.default.appPlugins
        for (plugin in plugins) {
            // Plugins follow the process lifecycle, so they see app-wide start and stop events
            // rather than those of one screen.
            lifecycle.addObserver(plugin)
        }
    }
}
