/*
 * Holds a partial CPU wake lock during a synchronization, using a PowerManager that is injected
 * when the manager is created.
 */
package com.lanritec.mobile.offline.clientstore.control

import android.os.PowerManager
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobileclient.sdk.log.Logger
import javax.inject.Inject

class WakeLockManager(private val appName:String = "MobileClient") {

    @Inject
    lateinit var powerManager: PowerManager

    private var wakeLock: PowerManager.WakeLock? = null

    init {
        ClientStoreHolder.component.injectLoader(this)
    }

    /**
     * The lock is acquired with no timeout and stays held until releaseWakeLock is called.
     */
    fun acquireWakeLock() {
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$appName::SynchronizationWakeLock"
        ).apply {
            acquire()
        }.also {
            Logger.info("SynchronizationWakeLock", "Wakelock acquired for a synchronization")
        }
    }

    fun releaseWakeLock() {
        // Releasing a wake lock that is not held throws, so this check lets release be called more
        // than once.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        Logger.info("SynchronizationWakeLock", "WakeLock released")
    }

    companion object
}
