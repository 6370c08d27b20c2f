/*
 * Holds one PegaCore; reading it before assignment throws IllegalStateException.
 */
package com.lanritec.mobileclient.sdk

import kotlin.properties.Delegates

object PegaCoreHolder {
    @get:JvmName("pegaCore")
    var pegaCore: PegaCore by Delegates.notNull()

    @JvmStatic
    fun getPegaCore(): PegaCore = pegaCore
}
