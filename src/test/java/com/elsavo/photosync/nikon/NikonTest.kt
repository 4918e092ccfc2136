package com.elsavo.photosync.nikon

import android.app.Activity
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
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.usbcamera.CameraSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import ptpcamera.PtpCamera
import ptpcamera.PtpIpCamera
import java.io.File

/**
 * E25: a Nikon camera on Wi-Fi (PTP/IP). Settings > Configure > Nikon > Camera IP address: the camera's address typed
 * and saved; Receive > Nikon: the app connects through gphoto2 (libgphoto2's ptp2 over its ptpip port), the browser
 * lists the camera's two photos with their previews, downloads them into an album and deletes one on the camera. The
 * camera is the stand-in stubs/ptpcamera (PtpIpCamera over PtpCamera) over a folder under target/, on a loopback port.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class NikonTest {

    @Test
    fun receiveTwoPhotosFromANikonOnWifiAndDeleteOne() {
        val folder = File("target/ptpipcamera/${ProcessHandle.current().pid()}").absoluteFile.apply { deleteRecursively() }
        val photos = FtpHosts.remotePhotos(File(folder, "DCIM/100NIKON"), "DSC_0001.JPG", "DSC_0002.JPG")
        val camera = PtpCamera(folder)
        val wifi = PtpIpCamera(camera)
        val port = wifi.start()
        try {
            val main = startWithPremium()
            // libgphoto2 opens the command and the event connection to the ports after the host ("ptpip:host:port:port";
            // without them, both go to PTP/IP's 15740): the stand-in takes both on its one port
            configureCameraAddress(main, "127.0.0.1:$port:$port")
            val browser = receiveFromNikon(main)
            CameraSteps.browseImportAndDeleteOne(browser, camera, photos)
        } finally {
            wifi.close()
        }
    }

    /** The app's start with premium owned (the camera services show only then), online, with the albums Camera and Holidays. */
    private fun startWithPremium(): Activity {
        // as on a device, the public folders (DCIM) lie in the external storage root (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        com.elsavo.photosync.Screens.online()
        BillingHost.own(BillingHost.PREMIUM)
        val main = FtpHosts.start(linkedMapOf("Camera" to 1, "Holidays" to 1)).get()
        com.elsavo.photosync.Screens.online()
        return main
    }

    /**
     * Settings > Configure > Nikon > Camera IP address: [address] typed, Save (which closes the page); back on the Nikon
     * page (the system resumes it) the row shows the address.
     */
    private fun configureCameraAddress(main: Activity, address: String) {
        val settings = FtpHosts.openSettings(main)
        tap(settings.get(), "Configure")
        // the Configure list fills row by row and reaches past the screen's bottom: once Nikon's row is there the user
        // scrolls it into view, then taps it
        HostDevice.settle(2_000)
        scrollIntoView(settings.get(), "Nikon")
        tap(settings.get(), "Nikon")
        println("nikon settings: ${texts(settings.get())}")
        assertTrue(texts(settings.get()).toString(), texts(settings.get()).contains("192.168.1.1"))
        tap(settings.get(), "Camera IP address")
        answerForResult(settings.get()) { page ->
            println("camera ip page: ${texts(page)}")
            type(page, "IP address", address)
            tap(page, "Save")
            assertTrue("Save closes the page", page.isFinishing)
        }
        settings.pause().resume()
        HostDevice.settle(2_000)
        println("nikon settings after save: ${texts(settings.get())}")
        assertTrue(texts(settings.get()).toString(), texts(settings.get()).contains(address))
        settings.pause().stop().destroy()
        HostDevice.settle(1_000)
    }

    /** Scrolls the list that holds the row showing [text] until the row is at the list's top, as a user's swipe does. */
    private fun scrollIntoView(activity: Activity, text: String) {
        var row: View? = FtpHosts.reveal(activity, text)
        assertTrue("'$text' is in a list: ${texts(activity)}", row != null)
        while (row!!.parent !is androidx.recyclerview.widget.RecyclerView) row = row.parent as View
        val list = row.parent as androidx.recyclerview.widget.RecyclerView
        (list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).scrollToPositionWithOffset(list.getChildAdapterPosition(row), 0)
        HostDevice.settle(500)
    }

    /** Receive > Nikon: the receive tab's service, then the remote browser that the app opens from the main screen. */
    private fun receiveFromNikon(main: Activity): Activity {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main)!!.get()
        MainScreenSteps.tap(menu, "Receive")
        CardSteps.tapService(menu, "Nikon")
        return CameraSteps.remoteBrowser(main)
    }
}
