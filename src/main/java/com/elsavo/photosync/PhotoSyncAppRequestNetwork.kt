package com.elsavo.photosync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

// Requests an internet capable wifi or cellular network and registers the app's network callback
internal fun photoSyncAppRequestNetwork() {

    // Transport types are alternatives: wifi or cellular qualifies, but internet is always
    // required. The callback stays registered after this call; registering the same callback again
    // throws.
    val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .build()
    (PhotoSyncApp.application.applicationContext.getSystemService(ConnectivityManager::class.java) as ConnectivityManager).requestNetwork(networkRequest, PhotoSyncApp.networkCallback)
}
