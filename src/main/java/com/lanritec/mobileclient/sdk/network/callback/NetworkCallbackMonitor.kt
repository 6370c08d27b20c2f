/*
 * Tracks the device's default network through a ConnectivityManager callback and turns its events
 * into online or offline states for the NetworkChangeDetector base. The constructor seeds the
 * state from the current active network and then registers the callback, so events arrive from
 * construction on. startListening does not start anything: it unregisters that same callback.
 */
package com.lanritec.mobileclient.sdk.network.callback

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.annotation.RequiresApi
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.network.NetworkChangeDetector
import com.lanritec.mobileclient.sdk.network.NetworkStatus

/**
 * registerDefaultNetworkCallback needs API level 24, so this monitor can only be built on Nougat
 * or newer.
 */
@RequiresApi(Build.VERSION_CODES.N)
internal class NetworkCallbackMonitor(context: Context) : NetworkChangeDetector(context) {

    private val networkCallback =
            object : ConnectivityManager.NetworkCallback() {
                // Reports ONLINE with the new default network attached, so switching from one
                // network to another yields an unequal State even though the status stays ONLINE.
                override fun onAvailable(network: Network) {
                    Logger.debug(
                            "NetworkChangeCallback",
                            "onAvailable network: ${network.networkHandle}"
                    )
                    updateState(
                            State(NetworkStatus.ONLINE, network)
                    )
                }

                // Reports OFFLINE tagged with the network that was lost.
                override fun onLost(network: Network) {
                    Logger.debug(
                            "NetworkChangeCallback",
                            "onLost network: ${network.networkHandle}"
                    )
                    updateState(
                            State(NetworkStatus.OFFLINE, network)
                    )
                }
            }

    init {
        // The state is set directly, before registration, so it holds a value before the first
        // callback. With no active network it becomes State(OFFLINE) with a null network.
        connectivityManager.activeNetwork?.let { network ->
            state = State(NetworkStatus.ONLINE, network)
        } ?: kotlin.run { state = State(NetworkStatus.OFFLINE) }
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    /** Unregisters the network callback. */
    override fun startListening() {
        // Unregistering a callback that is not registered, such as on a second call, throws. Any
        // exception is logged and swallowed.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (exception: Exception) {
            Logger.error(
                    "NetworkChangeCallback",
                    "Exception during NetworkChangeCallback cleanup",
                    exception
            )
        }
    }

    private companion object

    private data class State(
            override val status: NetworkStatus,
            private val network: Network? = null
    ) : NetworkChangeDetector.NetworkState
}
