package com.lanritec.mobile.offline.clientstore.control

/**
 * SynchronizationConfig
 *
 * Holds synchronization related config parameters
 *
 * @property synchronizationUrl synchronization URL request
 * @property maxRetries instance max number of retries
 * @property synchronizationUrlParams Map of url params
 */
open class SynchronizationConfig(
    val synchronizationUrl: String,
    val maxRetries: Int,
    val synchronizationUrlParams: Map<String, String>,
)
