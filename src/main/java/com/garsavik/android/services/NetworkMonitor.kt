/*
 * Tracks whether the device has any internet-capable network and which transport it uses, and
 * exposes both as StateFlows. The offline flag is first set at construction from the active
 * network. After that, a ConnectivityManager callback keeps it current; start registers the
 * callback and stop removes it. The callback keeps a set of live networks, so losing one network
 * while another is still up changes nothing. Listeners are told only when the offline flag
 * actually flips.
 */
package com.garsavik.android.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkMonitor(context: Context) {

    enum class ConnectionType { WIFI, CELLULAR, ETHERNET, UNKNOWN }

    interface NetworkStateListener {
        fun onNetworkBecameReachable()
        fun onNetworkBecameUnreachable()
    }

    /**
     * Must stay declared above _isOffline, because property initializers run in order and
     * checkInitialConnectivity reads this field.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _isOffline = MutableStateFlow(checkInitialConnectivity())
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()

    private val _connectionType = MutableStateFlow(ConnectionType.UNKNOWN)
    val connectionType: StateFlow<ConnectionType> = _connectionType.asStateFlow()

    /**
     * The list is copy-on-write, so each notification loop runs over a snapshot, and a listener
     * may add or remove listeners while it is being notified.
     */
    private val listeners = CopyOnWriteArrayList<NetworkStateListener>()

    // Networks with internet that are up; the device is offline only when the last one is lost.
    private val availableNetworks = mutableSetOf<Network>()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            availableNetworks.add(network)
            // Read before the write so listeners fire only on the offline-to-online edge; a second
            // network coming up while one is already available notifies no one.
            val wasOffline = _isOffline.value
            _isOffline.value = false
            updateConnectionType()
            if (wasOffline) {
                for (listener in listeners) {
                    listener.onNetworkBecameReachable()
                }
            }
        }

        override fun onLost(network: Network) {
            availableNetworks.remove(network)
            // Example: losing Wi-Fi while cellular is still up leaves the set non-empty, so the
            // state stays online.
            if (availableNetworks.isNotEmpty()) return
            val wasOffline = _isOffline.value
            _isOffline.value = true
            _connectionType.value = ConnectionType.UNKNOWN
            if (!wasOffline) {
                for (listener in listeners) {
                    listener.onNetworkBecameUnreachable()
                }
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            // Uses the reporting network's own capabilities rather than querying the active
            // network again.
            updateConnectionType(capabilities)
        }
    }

    fun start() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The new registration reports each network that is up again.
        availableNetworks.clear()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    fun stop() {
        // Catching this makes stop harmless when it is called twice or before start.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: IllegalArgumentException) {
            // Callback was already unregistered
        }
    }

    fun addListener(listener: NetworkStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NetworkStateListener) {
        listeners.remove(listener)
    }

    private fun checkInitialConnectivity(): Boolean {
        // A true result means offline, and having no active network, or no capabilities for it,
        // counts as offline.
        val activeNetwork = connectivityManager.activeNetwork ?: return true
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return true
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun updateConnectionType(capabilities: NetworkCapabilities? = null) {
        // With no argument, falls back to the active network; if there is none, or it has no
        // capabilities, the current type is left unchanged.
        val caps = capabilities
            ?: connectivityManager.activeNetwork?.let {
                connectivityManager.getNetworkCapabilities(it)
            }
            ?: return

        // The transports are checked in this order, so a network that reports both Wi-Fi and
        // cellular is classed as WIFI.
        _connectionType.value = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.ETHERNET
            else -> ConnectionType.UNKNOWN
        }
    }
}
