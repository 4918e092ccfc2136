/*
 * Tracks USB devices for the app and connects Android's USB broadcasts to camera access through
 * LibGPhoto2, to mass-storage file access through libaums, and to storage-space queries through
 * StorageManager. One receiver, registered when the object is first used, handles permission
 * results, attaches and detaches. It reports outcomes as app broadcasts and through the listener
 * passed to requestPermissionForUSBDevice. The fields attachedDeviceWithPermission, gphoto and
 * massStorageDevice are the shared state: a grant sets the first two, getFileForAbsolutePath fills
 * the third for the permitted device, and a detach clears all three. Callers request permission
 * first; file lookups find nothing until a device has been granted.
 */
package com.elsavo.photosync.usb

import android.app.PendingIntent
import android.app.usage.StorageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Parcelable
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.elsavo.camerasupport.CameraModes
import com.elsavo.camerasupport.LibGPhoto2
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.apache.log4j.Logger

object USBDeviceManager {

    /**
     * Runs the copies of copyUsbFileToFile on the IO dispatcher.
     */
    private val networkScope = CoroutineScope(Dispatchers.IO)
    /**
     * Runs camera connect and disconnect and the attach polling, so onReceive returns without
     * waiting for them.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    private val uiScope = CoroutineScope(Dispatchers.Main)
    val TAG = this::class.java.simpleName

    const val ACTION_USB_PERMISSION = "com.elsavo.photosync.USB_PERMISSION"
    /**
     * Stays null when the service lookup fails; each use below checks for that and then does
     * nothing or returns an empty result.
     */
    private var mUSBManager: UsbManager? = null
    private var storageManager: StorageManager? = null
    /**
     * Set only when the system reports a grant for a non-null device. Cleared by a denial and by
     * the detach of any device, not only this one. getFileForAbsolutePath matches mass-storage
     * devices against it.
     */
    var attachedDeviceWithPermission: UsbDevice? = null
    /**
     * Only one listener is kept: a second permission request replaces it, so the result of the
     * first request goes to the second listener.
     */
    private var permissionListener: USBDevicePermissionListener? = null
    /**
     * Created on a grant and dropped on detach; code outside the object can read it but not
     * replace it.
     */
    var gphoto: LibGPhoto2? = null
        private set

    /**
     * Object properties and init blocks run in the order written, so both managers are looked up
     * before the receiver is built and registered.
     */
    init {
        try {
            mUSBManager = PhotoSyncApp.getSystemService(Context.USB_SERVICE) as UsbManager
        } catch (_: NullPointerException) {
            mUSBManager = null
        } catch (_: Exception) {
            mUSBManager = null
        }

        try {
            storageManager = PhotoSyncApp.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        } catch (_: NullPointerException) {
            storageManager = null
        } catch (_: Exception) {
            storageManager = null
        }
    }

    private fun attachDevice(device: UsbDevice?) {}

    private fun detachDevice(device: UsbDevice?) {}

    val broadcastUsbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Permission results are handled only when the USB manager exists, because openDevice
            // below needs it.
            if (ACTION_USB_PERMISSION == action && mUSBManager != null) {
                // broadcast after a dialog has been shown, if a permission is granted
                synchronized(this) {

                    // The typed getParcelableExtra exists from API 33 on; older releases use the
                    // untyped one, and an extra of another type becomes null through the as? cast.
                    val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE,
                            UsbDevice::class.java
                        )
                    } else {
                        (intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE)) as? UsbDevice
                    }

                    val permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)

                    // A grant whose intent carries no device does nothing and calls no listener.
                    if (permissionGranted) {
                        if (device != null) {
                            attachedDeviceWithPermission = device

                            val connection = mUSBManager!!.openDevice(device)

                            // The library's static settings are set before the instance is
                            // obtained.
                            LibGPhoto2.settingsPath = ""
                            LibGPhoto2.debugEnabled = false

                            gphoto = LibGPhoto2.sharedInstace(device, connection)

                            // The connect outcome reaches the listener through one of three
                            // callbacks: pairing required, connected (reported as
                            // onPermissionGranted), or an error, which is logged and reported as
                            // onPermissionDenied.
                            defaultScope.launch {
                                gphoto?.connect("androidusb:", CameraModes.MODE_USB_PTP.value, {
                                    // requiresPairing handler
                                    permissionListener?.onPairingRequired(device)
                                }, {
                                    // on connect success handler
                                    permissionListener?.onPermissionGranted(device)
                                }) { res ->
                                    Logger.getLogger(this@USBDeviceManager.TAG).error(PhotoSyncApp.logInfo + "libgphoto2: Could not connect error " + res)
                                    permissionListener?.onPermissionDenied()
                                }

                            }

                        }
                    } else {
                        // A denial also clears any device granted earlier.
                        attachedDeviceWithPermission = null
                        permissionListener?.onPermissionDenied()
                    }

                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                // new device is attached

                if (storageManager != null) {

                    // The lock is the receiver object itself. It serializes only the synchronous
                    // part of each handler, because the launched coroutines run after the lock is
                    // released.
                    synchronized(this) {

                        val device: UsbDevice? =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent.getParcelableExtra(
                                    UsbManager.EXTRA_DEVICE,
                                    UsbDevice::class.java
                                )
                            } else {
                                (intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE)) as? UsbDevice
                            }

                        attachDevice(device)

                        if (device != null) {
                            // The polling loop, which can take up to about 10 s, runs on
                            // defaultScope so the calling thread is not held.
                            defaultScope.launch {
                                launch {
                                    // sending an intent as soon as any device is attached
                                    var intent =
                                        Intent("com.elsavo.photosync.usbattached-broadcast")
                                    intent.putExtra("device", device.deviceName)
                                    PhotoSyncApp.appContext
                                        .sendBroadcast(intent)

                                    // The baseline count is taken after the attach broadcast. If a
                                    // volume was mounted before this line, the list never grows,
                                    // so the loop ends at its limit without the storage broadcast.
                                    val listSize = storageManager!!.storageVolumes.size

                                    var paused = true
                                    var pauses = 0
                                    while (paused) {
                                        delay(250) // gives the list time to really grow...

                                        // Only a larger count counts as growth; if one volume
                                        // replaces another in the same interval, the change is not
                                        // seen.
                                        if (storageManager!!.storageVolumes.size > listSize) {
                                            intent =
                                                Intent("com.elsavo.photosync.usbattachedstorage-broadcast")
                                            intent.putExtra("device", device.deviceName)
                                            PhotoSyncApp.appContext
                                                .sendBroadcast(intent)
                                            paused = false

                                            // The logged count is one less than the number of
                                            // checks, because pauses is raised only after a failed
                                            // check. For example, growth seen on the third check
                                            // logs 2.
                                            Logger.getLogger(this@USBDeviceManager.TAG).debug(PhotoSyncApp.logInfo + "new device "+device.deviceName+" found in list after " + pauses + " loops")
                                            break
                                        }

                                        // After 40 failed checks of 250 ms each, the wait ends and
                                        // no storage broadcast is sent for this attach.
                                        pauses++
                                        if (pauses == 40) {
                                            paused = false
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                synchronized(this) {

                    val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE,
                            UsbDevice::class.java
                        )
                    } else {
                        (intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE)) as? UsbDevice
                    }

                    detachDevice(device)

                    // Everything is cleared for any detached device, even a device other than the
                    // permitted one.
                    if (device != null) {
                        attachedDeviceWithPermission = null
                        // The cached mass-storage device is closed and dropped, so the next lookup
                        // opens a fresh one.
                        massStorageDevice?.close()
                        massStorageDevice = null

                        // The disconnect runs in the background, so the connection-lost broadcast
                        // below can go out while gphoto is still set.
                        defaultScope.launch {
                            gphoto?.disconnect()
                            gphoto = null
                        }

                        val intent = Intent("com.elsavo.photosync.usbconnectionlost-broadcast")
                        intent.putExtra("device", device.deviceName)
                        PhotoSyncApp.appContext.sendBroadcast(intent)
                    }

                }
            }
        }
    }

    // Nothing else registers the receiver: it listens from the manager's first use on.
    init {
        // This block follows broadcastUsbReceiver in the file, so the property is already
        // initialised when it is registered. Placed above it, the block would read the property
        // before its initializer runs.
        ContextCompat.registerReceiver(PhotoSyncApp.appContext, broadcastUsbReceiver, android.content.IntentFilter().apply {
            // Registered as exported, so the system's attach, detach and permission broadcasts can
            // reach it.
            addAction(ACTION_USB_PERMISSION); addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Returns space figures for a volume, or null when neither its path nor a matching cache
     * directory is found.
     */
    private fun getStatFsForStorageVolume(context: Context, storageVolumeToGetItsPath: StorageVolume): StatFs? {
        try {
            // getPath is called by reflection. Any failure, including a missing method, is printed
            // and falls through to the search below, as does a blank path.
            val volumePath = StorageVolume::class.java.getMethod("getPath").invoke(storageVolumeToGetItsPath) as String?
            if (!volumePath.isNullOrBlank()) {
                return StatFs(volumePath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // no usable path: find the volume through the app's external cache dirs
        val volumeUuidStr = storageVolumeToGetItsPath.uuid
        val externalCacheDirs = ContextCompat.getExternalCacheDirs(context)
        storageManager?.let { manager ->
            for (externalCacheDir in externalCacheDirs) {
                val volume = manager.getStorageVolume(externalCacheDir)
                // Volumes are matched by UUID equality. For a volume without a UUID, a cache
                // directory on another volume without a UUID also matches, since null equals null.
                if (volume != null && volume.uuid == volumeUuidStr) {
                    return StatFs(externalCacheDir.absolutePath)
                }
            }
        }
        return null
    }

    /**
     * Returns the total and available bytes, in that order, for the volume that holds the storage
     * folder from PhotoSyncPrefs. Volumes are checked in list order, and a later match overwrites
     * an earlier one. With no match or no storage manager, both values are 0.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun availableStorageSpace(): Pair<Long,Long> {

        val selectedFolder = PhotoSyncPrefs.storageDirectoryAsFolder

        var availableSize = 0L
        var totalSize = 0L

        if (storageManager != null) {

            storageManager?.storageVolumes?.forEach { volume ->

                if (volume.isPrimary && selectedFolder.startsWith("/storage/emulated/0")) {
                    // The primary volume takes this branch only when the folder is under
                    // /storage/emulated/0, and its figures come from StorageStatsManager by UUID.
                    // Otherwise it falls to the else branch like any other volume.
                    val storageStatsManager =
                        PhotoSyncApp.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager

                    val volumeUuidStr = volume.uuid

                    /**
                     * Now use the UUID and get available bytes for this storage volume path.
                     */
                    var volumeUuid: UUID = UUID.randomUUID()
                    // A volume without a UUID uses the default-storage UUID; an unparsable UUID
                    // string keeps the random value created above.
                    volumeUuid = if (volumeUuidStr == null) {
                        StorageManager.UUID_DEFAULT
                    } else {
                        try {

                            UUID.fromString(volumeUuidStr)
                        } catch (ex_uuid: IllegalArgumentException) {
                            volumeUuid
                        }
                    }

                    availableSize = storageStatsManager.getFreeBytes(volumeUuid)
                    totalSize = storageStatsManager.getTotalBytes(volumeUuid)
                }
                else {

                    // Other volumes match when their UUID string appears anywhere in the folder
                    // path, for example as a directory name. A volume without a UUID is compared
                    // using a fixed string instead.
                    if (selectedFolder.contains(volume.uuid ?: "---------")) {

                        val stats = getStatFsForStorageVolume(PhotoSyncApp.appContext, volume)

                        if (stats != null) {
                            availableSize = stats.availableBytes
                            totalSize = stats.totalBytes
                        }

                    }
                }

            }

            return Pair(totalSize, availableSize)
        }
        else {
            return Pair(0L,0L)
        }
    }

    /**
     * True when any mounted storage volume has a UUID equal to deviceId. The whole list is scanned
     * even after a match, and volumes without a UUID never match.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun isDeviceAttached(deviceId: String): Boolean {
        var isAttached = false

        if (storageManager != null) {

            storageManager?.storageVolumes?.forEach { volume ->
                if (volume.uuid != null) {
                    if (volume.uuid == deviceId) {
                        isAttached = true
                    }
                }
            }

            return isAttached

        } else {
            return false
        }
    }

    /**
     * The system's current device map, keyed by device name, or a new empty map when there is no
     * USB manager.
     */
    val attachedDevices: HashMap<String, UsbDevice>
        get() {
            return if (mUSBManager != null) {
                mUSBManager!!.getDeviceList()
            } else HashMap<String, UsbDevice>()
        }

    /**
     * Stores the listener before asking the system, so the receiver's callbacks find it. Without a
     * USB manager, nothing is requested and the listener is never called.
     */
    fun requestPermissionForUSBDevice(usbDevice: UsbDevice, listener: USBDevicePermissionListener?) {
        permissionListener = listener

        // Every request uses request code 0 and the same action, so all results arrive at
        // broadcastUsbReceiver. The intent is mutable (and explicit, as a mutable one must be): the
        // system fills in the device and the user's answer.
        val mPermissionIntent = PendingIntent.getBroadcast(
            PhotoSyncApp.appContext,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(PhotoSyncApp.appContext.packageName),
            PendingIntent.FLAG_MUTABLE
        )

        if (mUSBManager != null) {
            mUSBManager!!.requestPermission(usbDevice, mPermissionIntent)
        }
    }


    /**
     * The cached libaums device for the permitted USB device. getFileForAbsolutePath creates and
     * initialises it, and it is closed on detach or when another device replaces it.
     */
    private var massStorageDevice: com.github.mjdev.libaums.UsbMassStorageDevice? = null

    /**
     * The file at an absolute path on the first partition of the attached USB mass-storage
     * device that has permission, or null when there is none or the path is not found.
     */
    fun getFileForAbsolutePath(path: String?): com.github.mjdev.libaums.fs.UsbFile? {
        if (path == null) return null
        return try {
            // The device is initialised once and kept open for the files it hands out; it is
            // closed when another device takes its place or when it is detached.
            val device = massStorageDevice?.takeIf { it.usbDevice == attachedDeviceWithPermission }
                ?: (com.github.mjdev.libaums.UsbMassStorageDevice.getMassStorageDevices(PhotoSyncApp.appContext)
                .firstOrNull { it.usbDevice == attachedDeviceWithPermission } ?: return null).also {
                    // The old device is closed before the new one is initialised, so this object
                    // holds at most one open device.
                    massStorageDevice?.close()
                    massStorageDevice = null
                    it.init()
                    massStorageDevice = it
                }
            // Only the first partition is searched. A device with no partition, no file system or
            // no matching path yields null. A null attachedDeviceWithPermission also ends in null,
            // because no device matches it.
            device.partitions.firstOrNull()?.fileSystem?.rootDirectory?.search(path)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Copies a USB file into a local file off the main thread. Progress is reported as a fraction
     * from 0 to 1; a cancel or an error removes the partial file and reports a failure.
     */
    fun copyUsbFileToFile(usbFile: com.github.mjdev.libaums.fs.UsbFile?, file: java.io.File, listener: CopyUsbFileListener) {
        // The listener callbacks run on this IO coroutine, not on the main thread.
        networkScope.launch {
            if (usbFile == null) {
                listener.onCopyFailure()
                return@launch
            }
            try {
                val total = usbFile.length
                UsbFileInputStream(usbFile).use { input ->
                    java.io.FileOutputStream(file).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var copied = 0L
                        while (true) {
                            // Cancellation is checked before every read and turned into an
                            // exception, so the catch below cleans up as it does for any failure.
                            if (listener.isCanceled) {
                                throw java.io.IOException("Copy canceled")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            // If each read fills the 64 KiB buffer, a 200 KiB file reports 0.32,
                            // 0.64, 0.96 and then 1.0 after the final 8 KiB. A zero-length file
                            // reports no progress but still succeeds.
                            if (total > 0) listener.onCopyProgress(copied.toDouble() / total)
                        }
                    }
                }
                listener.onCopySuccess()
            } catch (e: Exception) {
                // The use blocks have already closed both streams when this runs. Any exception
                // raised in the loop, including one thrown by onCopyProgress, ends here.
                file.delete()
                listener.onCopyFailure()
            }
        }
    }

    /**
     * isCanceled is read before each buffer read. Every callback is invoked from the copy's IO
     * coroutine.
     */
    interface CopyUsbFileListener {
        fun onCopyProgress(percentage: Double)

        val isCanceled: Boolean
        fun onCopySuccess()
        fun onCopyFailure()
    }
}
