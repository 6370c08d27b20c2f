/*
 * Configures the web app's Application subclass: it names the main and login activity classes and
 * keeps the client-store web app provider's offline flags in line with the container
 * configuration. The flags are applied once at startup and again on every ConfigurationSingleton
 * event. The theme switches to the offline style only when offline is enabled and queued offline
 * actions exist.
 */
package com.lanritec.mobileclient.web

import com.lanritec.mobile.offline.clientstore.ClientStoreBasedWebAppProvider
import com.lanritec.mobile.offline.clientstore.ClientStoreManager
import com.lanritec.mobileclient.lib.BaseApplication
import com.lanritec.mobileclient.lib.MainActivity
import com.lanritec.mobileclient.lib.configuration.ConfigurationSingleton
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.login.LoginActivity
import com.lanritec.mobileclient.sdk.utils.EventBus
import com.lanritec.mobileclient.web.login.WebLoginActivity
import kotlin.reflect.KClass

internal open class WebApplication : BaseApplication() {
    override val mainActivityClass: KClass<out MainActivity> = WebMainActivity::class
    override val loginActivityClass: KClass<out LoginActivity> = WebLoginActivity::class

    override fun onCreate() {
        super.onCreate()
        applyOfflineSettings(ClientStoreBasedWebAppProvider.Companion)
        // Re-applies the flags whenever a ConfigurationSingleton event arrives, so a changed
        // configuration reaches the provider without a restart.
        EventBus.subscribe(ConfigurationSingleton::class.java) {
            applyOfflineSettings(ClientStoreBasedWebAppProvider.Companion)
        }
    }

    private fun applyOfflineSettings(webAppProviderCompanion: ClientStoreBasedWebAppProvider.Companion) {
        with(ContainerConfigManager) {
            // useCache follows missingResourceAlert, while fallbackEnabled follows
            // offline.enabled, so the two are set independently.
            webAppProviderCompanion.useCache = getContainerConfiguration().offline.missingResourceAlert
            webAppProviderCompanion.fallbackEnabled = getContainerConfiguration().offline.enabled
        }
    }

    /**
     * Counts queued actions with null filters and false as the last argument. Any count above
     * zero, such as 1, counts as having offline data.
     */
    private fun hasOfflineData(manager: ClientStoreManager) = manager.managerService.countQueuedActions(null, null, false) > 0

    override fun getThemeResId(): Int {
        // Because && short-circuits, the ClientStoreManager is only queried when offline is
        // enabled.
        return if (ContainerConfigManager.getContainerConfiguration().offline.enabled && hasOfflineData(ClientStoreManager.getInstance())) {
            StyleRes.offlineTheme
        }
        else {
            StyleRes.defaultTheme
        }
    }
}
