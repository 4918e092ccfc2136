package com.elsavo.photosync.webserver

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import host.nsd.NsdHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's network part for these tests: a Wi-Fi connection, and DNS-SD through the NsdHost stand-in. */
object HostNetwork {

    /** The device's storage reports free space (8 GB on the system and the shared storage), as a phone's does. */
    fun freeStorage() {
        for (dir in listOf(android.os.Environment.getRootDirectory(), android.os.Environment.getExternalStorageDirectory(),
            android.os.Environment.getDataDirectory())) {
            org.robolectric.shadows.ShadowStatFs.registerStats(dir, 4_000_000, 2_000_000, 2_000_000)
        }
    }

    /** Reports the default network as Wi-Fi with internet, as a device on Wi-Fi does. */
    fun onWifi() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val network = cm.activeNetwork
        shadowOf(cm).setNetworkCapabilities(network, caps)
        for (callback in shadowOf(cm).networkCallbacks) callback.onCapabilitiesChanged(network!!, caps)
    }
}

/** Hands NsdManager's calls to the NsdHost stand-in (Robolectric's own shadow only records them). */
@Implements(NsdManager::class)
class HostNsdManagerShadow {
    @Implementation
    protected fun registerService(info: NsdServiceInfo, protocolType: Int, listener: NsdManager.RegistrationListener) =
        NsdHost.register(info, listener, listener)

    @Implementation
    protected fun unregisterService(listener: NsdManager.RegistrationListener) = NsdHost.unregister(listener, listener)

    @Implementation
    protected fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) =
        NsdHost.discover(serviceType, listener)

    @Implementation
    protected fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) = NsdHost.stopDiscovery(listener)

    @Implementation
    protected fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) = NsdHost.resolve(info, listener)
}

/** The host's media scanner: a scanned file is put into the media provider and the caller gets its uri. */
@Implements(android.media.MediaScannerConnection::class)
class HostMediaScannerShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(context: android.content.Context, paths: Array<String?>, mimeTypes: Array<String?>?,
                     callback: android.media.MediaScannerConnection.OnScanCompletedListener?) {
            for (path in paths.filterNotNull()) {
                val uri = context.contentResolver.insert(android.provider.MediaStore.Files.getContentUri("external"),
                    android.content.ContentValues().apply { put(android.provider.MediaStore.MediaColumns.DATA, path) })
                callback?.onScanCompleted(path, uri)
            }
        }
    }
}
