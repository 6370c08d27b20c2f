/*
 * Subclasses supply the login and main activity classes and the theme through abstract members. On
 * process start, the container configuration is read from resources and installed once.
 */
package com.lanritec.mobileclient.lib

import android.app.Application
import com.lanritec.mobileclient.lib.configuration.ContainerConfigManager
import com.lanritec.mobileclient.lib.configuration.ContainerConfiguration
import com.lanritec.mobileclient.lib.login.LoginActivity
import kotlin.reflect.KClass

/**
 * Base application class that loads the container configuration
 */
abstract class BaseApplication : Application() {

    abstract val loginActivityClass: KClass<out LoginActivity>

    internal abstract val mainActivityClass: KClass<out MainActivity>

    abstract override fun getThemeResId(): Int

    override fun onCreate() {
        super.onCreate()
        // The isInitialized check keeps any configuration already installed from being overwritten
        // by the one read from resources.
        if (!ContainerConfigManager.isInitialized) ContainerConfigManager.setContainerConfiguration(
            ContainerConfiguration.fromResources(resources))
    }
}
