package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

/**
 * Offline settings.
 * @property clientStore client store settings.
 * @property enabled whether offline mode is enabled.
 */
@JsonClass(generateAdapter = true)
data class OfflineConfiguration(
    val clientStore : ClientStoreConfiguration = ClientStoreConfiguration(),
    val missingResourceAlert: Boolean = true,
    val enabled : Boolean = false
)
