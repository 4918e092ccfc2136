package com.elsavo.photosync.usbcamera

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Environment
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.files.CardSteps
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowUsbRequest
import ptpcamera.PtpCamera
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.TimeoutException

/**
 * E24: a camera on USB (PTP) attached to the device, Receive > USB camera: the app's device list shows it, the user
 * allows the app to use it (the system's permission dialog), the app connects through gphoto2 (libgphoto2's ptp2 over
 * the app's Android USB port), the browser lists the camera's two photos with their previews, downloads them into an
 * album and deletes one on the camera. The camera is the stand-in stubs/ptpcamera over a folder under target/, on the
 * host's USB (HostUsbManager, HostUsbDeviceConnection below).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp",
    shadows = [HostUsbManager::class, HostUsbDeviceConnection::class, HostUsbRequest::class, com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class USBCameraTest {

    @Test
    fun receiveTwoPhotosFromAUsbCameraAndDeleteOne() {
        val folder = File("target/ptpcamera/${ProcessHandle.current().pid()}").absoluteFile.apply { deleteRecursively() }
        val photos = FtpHosts.remotePhotos(File(folder, "DCIM/100NIKON"), "DSC_0001.JPG", "DSC_0002.JPG")
        val camera = PtpCamera(folder)
        HostUsbDeviceConnection.camera = camera
        try {
            // as on a device, the public folders (DCIM) lie in the external storage root (Robolectric keeps them apart)
            ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
            com.elsavo.photosync.Screens.online()
            BillingHost.own(BillingHost.PREMIUM)
            val main = FtpHosts.start(linkedMapOf("Camera" to 1, "Holidays" to 1)).get()
            com.elsavo.photosync.Screens.online()
            // the camera plugged in: the system lists it and announces it
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(camera(), false)
            app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera()))
            HostDevice.settle(1_000)
            main.findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main)!!.get()
            MainScreenSteps.tap(menu, "Receive")
            CardSteps.tapService(menu, "USB camera")
            // the device list: the camera, then the system's dialog "Allow PhotoSync to access PTP Camera?": OK
            answerForResult(main) { scanner ->
                // the app's USB listener polls on its own thread: when its first look (which fills the list) comes before
                // the screen listens, the screen shows the list on its 3-second timer, so time passes while the user waits
                HostDevice.settle(10_000) {
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    texts(scanner).contains("PTP Camera")
                }
                println("devices: ${texts(scanner)}")
                tap(scanner, "PTP Camera")
                HostUsbManager.allow()
                HostDevice.settle(30_000) { scanner.isFinishing }
                println("operations: ${camera.operations}")
            }
            val browser = CameraSteps.remoteBrowser(main)
            CameraSteps.browseImportAndDeleteOne(browser, camera, photos)
        } finally {
            HostUsbDeviceConnection.camera = null
        }
    }

    /** A PTP camera as the system describes it: one still-image interface with bulk IN/OUT and interrupt endpoints. */
    private fun camera(): UsbDevice {
        val ptp = UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PtpCamera.MAX_PACKET, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PtpCamera.MAX_PACKET, 0),
                UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)))
        }
        val configuration = UsbConfiguration(1, "PTP", 0x80, 250).apply { setInterfaces(arrayOf(ptp)) }
        val reader = Class.forName("android.hardware.usb.IUsbSerialReader")
        val serial = java.lang.reflect.Proxy.newProxyInstance(reader.classLoader, arrayOf(reader)) { _, method, _ ->
            if (method.name == "getSerial") "0001" else null }
        val builder = UsbDevice.Builder("/dev/bus/usb/001/003", 0x1d6b, 0x0104, 0, 0, 0, "PhotoSync", "PTP Camera", "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false)
        return builder.javaClass.getMethod("build", reader).invoke(builder, serial) as UsbDevice
    }
}

/** The host's USB permission dialog: a request waits for the user's answer ([allow]), which the system then sends. */
@Implements(UsbManager::class)
class HostUsbManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
        request = device to intent
    }

    companion object {
        @Volatile var request: Pair<UsbDevice, PendingIntent>? = null

        /** OK in the dialog: the permission granted, the app's pending intent sent with the device and the answer. */
        fun allow() {
            HostDevice.settle(10_000) { request != null }
            val (device, intent) = request!!
            request = null
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
            intent.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }
    }
}

/**
 * The host's USB transfers: bulk IN and OUT go to the attached PTP camera stand-in (Robolectric's pipe has no IN side);
 * the camera sends no events, so a wait on its interrupt endpoint ends with the wait's timeout.
 */
@Implements(UsbDeviceConnection::class)
class HostUsbDeviceConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun requestWait(timeout: Long): UsbRequest? {
        Thread.sleep(timeout)
        throw TimeoutException()
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val camera = camera ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) camera.read(buffer, offset, length, timeout)
        else camera.write(buffer, offset, length)
    }

    companion object {
        @Volatile var camera: PtpCamera? = null
    }
}

/** A request queued on the camera's interrupt endpoint: it waits for an event (none comes; see requestWait above). */
@Implements(UsbRequest::class)
class HostUsbRequest : ShadowUsbRequest() {
    @Implementation
    override fun queue(buffer: ByteBuffer?, length: Int): Boolean = true
}
