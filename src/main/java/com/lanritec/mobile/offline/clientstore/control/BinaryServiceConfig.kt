package com.lanritec.mobile.offline.clientstore.control

/**
 * BinaryServiceConfig
 *
 * Holds binary upload configuration
 *
 * @property binaryServiceUrl binary upload request URL
 */
class BinaryServiceConfig(
    val binaryServiceUrl: String,
    private val maxRetries: Int,
    private val isPaused: Boolean
)
