/*
 * Chooses the network detector implementation for the running Android version.
 */
package com.lanritec.mobileclient.sdk.network

import android.content.Context
import android.os.Build
import com.lanritec.mobileclient.sdk.network.callback.NetworkCallbackMonitor
import com.lanritec.mobileclient.sdk.network.receiver.NetworkReceiverMonitor

internal class NetworkChangeDetectorFactory {
    companion object {
        fun create(context: Context): NetworkChangeDetector =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NetworkCallbackMonitor(context)
            } else {
                NetworkReceiverMonitor(context)
            }
    }
}
