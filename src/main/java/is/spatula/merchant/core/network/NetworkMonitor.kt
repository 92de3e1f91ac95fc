/*
 * Turns Android connectivity callbacks into a cold flow of whether the active network has a
 * validated internet connection. Each collection registers its own callback, sends a starting
 * value after registering and unregisters when collection ends. Every callback re-derives the
 * state from the active network, and distinctUntilChanged drops repeats.
 */
package `is`.spatula.merchant.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Emits the current connectivity state, then again on every change.
     * "Online" means the system reports a validated internet connection.
     */
    val isOnline: Flow<Boolean> = callbackFlow {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        fun activeIsValidated() =
            cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Sends true as soon as a matching network appears, without checking validation; a
            // later capabilities change corrects it.
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // The remaining active network is re-checked; with none, activeNetwork is null and
                // the result is false.
                trySend(activeIsValidated())
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Only the active network decides the state; changes on other networks re-check it.
                trySend(
                    if (network == cm.activeNetwork) caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    else activeIsValidated()
                )
            }
        }

        // Only networks offering internet capability trigger these callbacks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(request, callback)

        trySend(activeIsValidated())

        // Unregistering on cancellation keeps the callback from outliving the collector.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
