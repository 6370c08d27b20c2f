package com.lanritec.mobileclient.sdk.observers

/**
 * Basic interface for lifecycle-aware components registration
 */
abstract class AppPluginsProvider {

    /**
     * Provides a list of [AppPlugin] to be registered
     */
    abstract val appPlugins: List<AppPlugin>

    /**
     * Reading default before it is set throws, so check isDefaultSet first.
     */
    companion object {
        /**
         * Gets or sets default [AppPluginsProvider]
         */
        lateinit var default: AppPluginsProvider

        /**
         * Checks if the default [AppPluginsProvider] was set
         */
        val isDefaultSet: Boolean
            get() = ::default.isInitialized
    }
}
