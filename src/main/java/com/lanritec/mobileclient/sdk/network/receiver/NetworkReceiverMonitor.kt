/*
 * Tracks connectivity on older platforms by listening for the deprecated CONNECTIVITY_ACTION
 * broadcast. Each broadcast only acts as a trigger: the intent's NetworkInfo is logged, but the
 * new state is read again from activeNetworkInfo through getCurrentState. The constructor seeds
 * the state and registers the receiver, and startListening unregisters it.
 */
package com.lanritec.mobileclient.sdk.network.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.network.NetworkChangeDetector
import com.lanritec.mobileclient.sdk.network.NetworkStatus

@Suppress("DEPRECATION")
internal class NetworkReceiverMonitor(private val context: Context) :
        NetworkChangeDetector(context) {

    private val receiver: BroadcastReceiver

    init {
        receiver =
                (object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        Logger.debug(
                                "NetworkChangeReceiver",
                                "Active network:  ${connectivityManager.activeNetworkInfo}, network: ${intent?.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)}"
                        )
                        // The broadcast may describe a network other than the active one, so the
                        // state is recomputed here rather than taken from the intent.
                        updateState(getCurrentState())
                    }
                })
        // Seeding before registerReceiver means the state holds a value before the first broadcast
        // arrives.
        state = getCurrentState()
        context.registerReceiver(
                receiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    /** Unregisters the connectivity receiver. */
    override fun startListening() {
        // unregisterReceiver throws if the receiver is not registered, such as on a second call.
        // The exception is logged, not rethrown.
        try {
            context.unregisterReceiver(receiver)
        } catch (exception: Exception) {
            Logger.error(
                    "NetworkChangeReceiver",
                    "Exception during NetworkChangeReceiver cleanup",
                    exception
            )
        }
    }

    private fun getCurrentState(): State {
        val activeNetwork = connectivityManager.activeNetworkInfo

        // Only an active network that is already connected counts as online. A network that is
        // still connecting, or no network at all, maps to OFFLINE. The adapter field keeps the
        // legacy type constant, for example ConnectivityManager.TYPE_WIFI.
        return if (activeNetwork?.isConnected == true) {
            State(NetworkStatus.ONLINE, activeNetwork.type)
        } else {
            State(NetworkStatus.OFFLINE)
        }

    }

    private companion object

    private data class State(
            override val status: NetworkStatus,
            private val adapter: Int? = null
    ) : NetworkChangeDetector.NetworkState
}
