/*
 * Supplies a fixed list of application plugins and registers an instance as
 * AppPluginsProvider.default from its companion initializer. That registration runs only when this
 * class is initialized, so the class must be loaded before the default is read.
 */
package com.lanritec.mobile.plugins

import com.lanritec.mobile.offline.clientstore.ClientStoreApplicationPlugin
import com.lanritec.mobileclient.sdk.observers.AppPlugin
import com.lanritec.mobileclient.sdk.observers.AppPluginsProvider
import com.lanritec.mobileclient.sdk.observers.SDKApplicationPlugin
import com.lanritec.mobileclient.web.PMCApplicationPlugin
import com.lanritec.mobileclient.web.locationrecorder.LocationRecorderApplicationPlugin

class DefaultApplicationPluginsFactory : AppPluginsProvider() {

    companion object {
        init {
            AppPluginsProvider.default = DefaultApplicationPluginsFactory()
        }
    }

    /**
     * The list is built once per instance, in this order, and appPlugins returns this same list on
     * every read.
     */
    private val plugins: List<AppPlugin> = listOf(
        LocationRecorderApplicationPlugin(),
        ClientStoreApplicationPlugin(),
        PMCApplicationPlugin(),
        SDKApplicationPlugin()
    )

    override val appPlugins: List<AppPlugin>
        get() {
        return plugins
    }
}
