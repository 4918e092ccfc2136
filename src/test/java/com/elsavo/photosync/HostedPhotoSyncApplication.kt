package com.elsavo.photosync

import android.app.Service
import android.content.Intent
import android.content.RestrictionsManager
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import host.mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's Application as the host starts it (robolectric.properties names it). Before the app's own onCreate, the
 * host does what a device has done by then: the install-time permissions that the manifest requests are granted, the
 * media provider is up, and the device is unmanaged. Runtime permissions stay for the user (HostDevice.grant).
 * Binding a service is the system's part too: the service is created and its binder handed to the connection.
 */
open class HostedPhotoSyncApplication : PhotoSyncApplication() {
    private val boundServices = HashMap<ServiceConnection, Service>()

    override fun onCreate() {
        // The app's own handler (set up when PhotoSyncApp is first used, in the constructor) ends the process; the
        // host keeps the exception instead, so the test fails with it (HostDevice.failOnUncaught)
        Thread.setDefaultUncaughtExceptionHandler(HostDevice.uncaughtExceptionHandler)
        val requested = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        shadowOf(this).grantPermissions(*requested.filter { it !in HostDevice.RUNTIME_PERMISSIONS }.toTypedArray())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        host.nsd.NsdHost.reset() // DNS-SD of this machine's network: nothing registered yet
        // an unmanaged device: no restrictions set (an empty bundle, as the system hands out)
        shadowOf(getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle())
        // an activity's context belongs to the display it is shown on (Robolectric's option for it), so getDisplay() answers
        System.setProperty("robolectric.createActivityContexts", "true")
        super.onCreate()
    }

    override fun onTerminate() {
        super.onTerminate()
        HostDevice.failOnUncaught()
    }

    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val component = service.component ?: return super.bindService(service, conn, flags)
        Handler(Looper.getMainLooper()).post {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Service>
            val instance = Robolectric.buildService(type, service).create().get()
            synchronized(boundServices) { boundServices[conn] = instance }
            conn.onServiceConnected(component, instance.onBind(service))
        }
        return true
    }

    override fun unbindService(conn: ServiceConnection) {
        val instance = synchronized(boundServices) { boundServices.remove(conn) } ?: return super.unbindService(conn)
        instance.onUnbind(null)
        instance.onDestroy()
    }
}
