/*
 * Tracks network state and forwards status changes to registered listeners. Subclasses implement
 * startListening and report each state through updateState. A new listener immediately receives
 * the last known status, if there is one.
 */
package com.lanritec.mobileclient.sdk.network

import android.content.Context
import android.net.ConnectivityManager
import com.lanritec.mobileclient.sdk.log.Logger

internal abstract class NetworkChangeDetector(context: Context) {
    protected val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var listeners = arrayListOf<NetworkStatusListener>()

    var state: NetworkState? = null
        protected set

    fun addListener(listener: NetworkStatusListener) {
        // Listeners are never removed, and adding the same one twice means it is notified twice.
        listeners.add(listener)
        state?.status?.let(listener::onStatusChanged)
    }

    protected fun updateState(state: NetworkState) {
        // Relies on NetworkState equality, so reporting an unchanged state notifies nobody.
        if (state != this.state) {
            this.state = state
            notifyListeners(state.status)
        }
    }

    abstract fun startListening()

    private fun notifyListeners(status: NetworkStatus) {
        Logger.debug(
            "NetworkChangeDetector",
            "Network status changed: $status"
        )
        listeners.forEach {
            it.onStatusChanged(status)
        }
    }

    interface NetworkState {
        val status: NetworkStatus
    }

    companion object
}
