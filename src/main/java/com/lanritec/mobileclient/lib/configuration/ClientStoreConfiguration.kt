/*
 * Holds the client store flag, off unless configuration turns it on.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClientStoreConfiguration(val enabled: Boolean = false)
