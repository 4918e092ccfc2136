/*
 * Mirrors the device's network state into PhotoSyncApp flags as the system invokes this callback.
 * onAvailable sets connected, onCapabilitiesChanged derives the internet and transport flags, and
 * onLost clears them all.
 */
package com.elsavo.photosync

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class PhotoSyncNetworkCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)

        PhotoSyncApp.isConnected = true
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)

        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            PhotoSyncApp.hasInternetConnection = true
        } else {
            PhotoSyncApp.hasInternetConnection = false
        }
        // Wi-Fi Direct capability also counts as Wi-Fi.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            PhotoSyncApp.hasWifi = true
        } else if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
            PhotoSyncApp.hasWifi = true
        } else {
            PhotoSyncApp.hasWifi = false
        }
        // Cellular and Ethernet are only ever set true here. They stay true until onLost clears
        // them, even if a later capability change lacks that transport.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            PhotoSyncApp.hasCellular = true
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            PhotoSyncApp.hasEthernet = true
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)

        // Losing a network resets every flag, including isConnected, which onAvailable set.
        PhotoSyncApp.hasInternetConnection = false
        PhotoSyncApp.hasWifi = false
        PhotoSyncApp.hasEthernet = false
        PhotoSyncApp.hasCellular = false
        PhotoSyncApp.isConnected = false
    }
}
