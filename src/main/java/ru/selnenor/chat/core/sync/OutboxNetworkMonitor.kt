/*
 * Watches the system default network and calls the given callback when a network appears or
 * regains validation, so pending outbox work can be flushed. One atomic flag, shared by the
 * callbacks, remembers whether validation was already reported.
 */
package ru.selnenor.chat.core.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Triggers an outbox flush when the default network becomes available and when
 * NET_CAPABILITY_VALIDATED flips from false -> true.
 */
class OutboxNetworkMonitor(
    private val context: Context,
    private val onAvailable: () -> Unit,
) {
    /**
     * Starts false, so the first validated update fires.
     */
    private val wasValidated = AtomicBoolean(false)

    fun register() {
        // Without the service, nothing is registered and no flush is ever triggered.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onAvailable.invoke()
            }
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // Fire only on the not-validated -> validated transition.
                val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // compareAndSet passes only the first of repeated validated updates, so two in a
                // row fire once.
                if (validated && wasValidated.compareAndSet(false, true)) {
                    onAvailable.invoke()
                } else if (!validated) {
                    wasValidated.set(false)
                }
            }
            override fun onLost(network: Network) {
                // Reset so the next validated network fires again.
                wasValidated.set(false)
            }
        }
        cm.registerDefaultNetworkCallback(cb)
    }
}
