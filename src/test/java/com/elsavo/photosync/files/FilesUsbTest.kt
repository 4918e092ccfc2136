package com.elsavo.photosync.files

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import host.externalstorage.ExternalStorageProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/**
 * E20 with a USB OTG drive: plugged in while the Files folder browser is open (the system's attach broadcast to the
 * app's USBDeviceManager, then the drive's volume mounted through the host's documents provider), the drive's folder
 * as the send target (the drive pulled out: FilesUsbLostTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilesUsbTest {
    private val drive = UsbDriveSteps.drive()

    @Test
    fun sendTwoPhotosToAUsbDrivePluggedInWhileTheFolderBrowserIsOpen() {
        val backup = File(drive, "Backup").apply { mkdirs() }
        val main = UsbDriveSteps.sendTo(2)
        answerForResult(main) { browser ->
            UsbDriveSteps.plugIn(browser)
            UsbDriveSteps.openFolders(browser)
            (browser as FolderBrowserActivity).commandButton!!.performClick()
        }
        // the sending screen that the app then opens
        println("then: ${FtpHosts.follow(main, 5_000)?.let { texts(it.get()) }}")
        fun sent() = backup.walk().filter { it.isFile }.map { it.name }.sorted().toList()
        HostDevice.settle(30_000) { sent().size >= 2 }
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), sent())
    }
}

/** The user's and the host's steps with a USB OTG drive. */
object UsbDriveSteps {
    val uuid = "5E6F-7A8B"
    /** The drive's files: an empty folder under target/. */
    fun drive() = File("target/usbdrive/${ProcessHandle.current().pid()}/$uuid").absoluteFile.apply { deleteRecursively(); mkdirs() }
    val app get() = RuntimeEnvironment.getApplication()
    val usb get() = app.getSystemService(Context.USB_SERVICE) as UsbManager
    val storage get() = app.getSystemService(Context.STORAGE_SERVICE) as StorageManager

    /** The app's start (premium: the Files service shows), send button > New photos and videos > Files. */
    fun sendTo(photos: Int): Activity {
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        CardSteps.serveVolumes()
        com.elsavo.photosync.BillingHost.own(com.elsavo.photosync.BillingHost.PREMIUM)
        val main = FtpHosts.start(linkedMapOf("Camera" to photos)).get()
        com.elsavo.photosync.Screens.online()
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "New photos and videos ($photos)")
        MainScreenSteps.tap(menu, "Files")
        return main
    }

    /** The drive plugged in: the system's attach broadcast, and a moment later the drive's volume mounted. */
    fun plugIn(browser: Activity) {
        println("volumes before: ${texts(browser)}")
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        Thread {
            Thread.sleep(700)
            ExternalStorageProvider.mount(uuid, File("target/usbdrive/${ProcessHandle.current().pid()}/$uuid").absoluteFile)
            shadowOf(storage).addStorageVolume(StorageVolumeBuilder(uuid, File("/storage/$uuid"), "USB drive",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid(uuid).build())
        }.start()
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        HostDevice.settle(15_000) { texts(browser).contains("USB drive") }
        println("volumes after: ${texts(browser)}")
        assertTrue("the drive is listed: ${texts(browser)}", texts(browser).contains("USB drive"))
    }

    /** USB drive > Backup in the folder browser (a tap while the list still loads is not taken: tapped again). */
    fun openFolders(browser: Activity) {
        tap(browser, "USB drive")
        for (attempt in 1..3) {
            tap(browser, "Backup")
            HostDevice.settle(3_000) { texts(browser).none { it == "Backup" } || texts(browser).contains("0 folders") }
            if (texts(browser).contains("0 folders")) break
        }
        println("in Backup: ${texts(browser)}")
    }

    /** A USB mass-storage device as the system describes it (its hidden builder). */
    val device: UsbDevice by lazy {
        val builder = UsbDevice.Builder::class.java.constructors.maxBy { it.parameterCount }
        val args = builder.parameterTypes.mapIndexed<Class<*>, Any?> { i, type ->
            when (type) {
                String::class.java -> if (i == 0) "/dev/bus/usb/001/002" else "USB drive"
                Int::class.javaPrimitiveType -> if (i == 3) 8 else 0
                Boolean::class.javaPrimitiveType -> false
                android.hardware.usb.UsbConfiguration::class.java.arrayType() -> emptyArray<android.hardware.usb.UsbConfiguration>()
                else -> null
            }
        }.toTypedArray()
        val built = builder.newInstance(*args)
        val reader = Class.forName("android.hardware.usb.IUsbSerialReader")
        val serial = java.lang.reflect.Proxy.newProxyInstance(reader.classLoader, arrayOf(reader)) { _, method, _ ->
            if (method.name == "getSerial") "0001" else null }
        built.javaClass.getMethod("build", reader).invoke(built, serial) as UsbDevice
    }
}
