@file:JvmName("PegaCoreHolder")

package com.lanritec.mobileclient.sdk

import kotlin.properties.Delegates

/**
 * Set by PegaCoreProvider.onCreate; reading it before that throws IllegalStateException.
 */
var pegaCore: PegaCore by Delegates.notNull()
