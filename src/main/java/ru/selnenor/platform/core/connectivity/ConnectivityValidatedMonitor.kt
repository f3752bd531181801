/*
 * Listens for default-network capability changes and keeps a flag so that the callback fires once
 * each time the network becomes validated. The flag goes back to false when validation drops, the
 * network is lost, or monitoring stops. Call register to start listening and unregister to stop.
 */
package ru.selnenor.platform.core.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Invokes [onValidated] whenever the default network transitions into validated
 * internet state. The flag is reset when validation is lost or the network goes
 * away, so the callback fires again on the next transition.
 */
class ConnectivityValidatedMonitor(
    private val context: Context,
    private val onValidated: () -> Unit,
) {
    /**
     * Shared between the network callback thread and unregister, so it is atomic.
     */
    private val wasValidated = AtomicBoolean(false)
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun register() {
        // A second register call does nothing while a callback is held.
        if (callback != null) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val nowValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // compareAndSet lets only one of several validated updates fire onValidated until
                // the flag is cleared.
                if (nowValidated && wasValidated.compareAndSet(false, true)) {
                    onValidated()
                } else if (!nowValidated) {
                    wasValidated.set(false)
                }
            }

            override fun onLost(network: Network) {
                wasValidated.set(false)
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        // Stays null if the service lookup failed, so unregister then returns at once.
        callback = cb
    }

    fun unregister() {
        val cb = callback ?: return
        callback = null
        // Cleared before the lookup, so a later register starts from an unvalidated state even if
        // the lookup fails.
        wasValidated.set(false)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        cm.unregisterNetworkCallback(cb)
    }
}
