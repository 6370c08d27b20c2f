package com.lanritec.mobileclient.clientstore

import com.lanritec.mobile.offline.clientstore.ClientStoreBasedWebAppProvider
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.app.injection.DaggerAppComponent

/**
 * Each test is a new process: the client store's process-wide objects (its Dagger component with the database,
 * the manager and the offline web-app provider built on first use from the settings of that moment) start anew.
 * Called by [com.lanritec.mobileclient.AppTestRunner] in the test's sandbox before the application starts.
 */
object ClientStoreProcess {
    /** The lazies to reset (class, static field) and the initializers taken from them before their first use. */
    private val lazies = listOf(ClientStoreManager::class.java to "lazyInstance\$delegate",
            ClientStoreBasedWebAppProvider::class.java to "instanceHolder")
    private val initializers = mutableMapOf<String, Any>()

    @JvmStatic
    fun reset() {
        // A new Dagger component replaces the static one, so the database and the objects built
        // from it start anew.
        ClientStoreHolder::class.java.getDeclaredField("component").apply { isAccessible = true }.set(null, DaggerAppComponent.create())
        for ((type, name) in lazies) {
            val lazy = type.getDeclaredField(name).apply { isAccessible = true }.get(null)
            val init = lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }
            val initializer = init.get(lazy)
            // Kotlin's lazy drops its initializer once computed; a lazy that still holds one is
            // unused yet, so its initializer is kept and the lazy left alone.
            if (initializer != null) { initializers[name] = initializer; continue }
            // A used lazy gets the kept initializer back; with none kept, the lazy cannot be
            // rebuilt and is skipped.
            init.set(lazy, initializers[name] ?: continue)
            // Back to the uninitialized marker, so the next access runs the initializer again.
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
                .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
        }
        ClientStoreManager.setInitializedFlag(false)
    }
}
