/*
 * Keeps one container configuration, either built from Android resources on first read or supplied
 * by a caller, and copies its values into the shared core object whenever it is stored. Each store
 * assigns the field before applying it, and applying ends by dispatching the configuration
 * singleton on the event bus.
 */
package com.lanritec.mobileclient.lib.configuration

import com.lanritec.mobileclient.lib.BoolResources
import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.EventBus

import okhttp3.HttpUrl.Companion.toHttpUrl
import splitties.init.appCtx

object ContainerConfigManager {
  private lateinit var containerRef: ContainerConfiguration

  // 정적 리소스값 받아오기
  fun isPushEnabled(): Boolean =
      appCtx.resources.getBoolean(BoolResources.containerFlag)

  val isInitialized: Boolean
    get() {
      return ::containerRef.isInitialized
    }

  private fun applyContainerConfiguration() {
    with(PegaCoreHolder.pegaCore) {
      setReady(containerRef.constellation)
      accessGroup = containerRef.accessGroup
      setAppId(containerRef.applicationAlias)
      bundledAccessGroup = containerRef.bundledAccessGroup
      channelId = containerRef.channelId
      navigationRule = containerRef.layout.tabBar.navigationRule
      portal = containerRef.portal
      // toHttpUrl throws IllegalArgumentException for a malformed server URL, so the fields set
      // after this line stay unchanged.
      setServerUrl(containerRef.serverUrl.toHttpUrl())
      setVersion(containerRef.targetServerVersion)
      setTenantHash(containerRef.tenantHash)
      getOidcSession().apply {
        configuration = containerRef.authentication.getOidcConfigurationOrDefault()
        loggedOut = containerRef.authentication.anonymousAccess
      }
    }
    EventBus.dispatch(ConfigurationSingleton.instance)
  }

  fun getContainerConfiguration(): ContainerConfiguration {
    // Resources are read only while no configuration is stored; later calls return the stored one
    // without applying it again.
    if (!isInitialized) {
      Logger.warning("PMC", "Initializing container configuration based on resources")
      containerRef = ContainerConfiguration.fromResources(appCtx.resources)
      applyContainerConfiguration()
    }

    return containerRef
  }

  fun setContainerConfiguration(value: ContainerConfiguration) {
    containerRef = value
    applyContainerConfiguration()
  }
}
