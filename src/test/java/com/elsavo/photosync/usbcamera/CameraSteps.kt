package com.elsavo.photosync.usbcamera

import android.app.Activity
import android.content.Intent
import android.os.Environment
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.files.CardSteps
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerAlert
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ptpcamera.PtpCamera
import java.io.File

/** The steps in a camera's remote browser that the USB and the Wi-Fi camera tests share. */
object CameraSteps {

    /** The camera's remote browser that the app opens from [main] once the camera is chosen and connected. */
    fun remoteBrowser(main: Activity): Activity {
        var intent: Intent? = null
        HostDevice.settle(30_000) {
            intent = shadowOf(main).nextStartedActivity
            intent?.component?.className?.endsWith("RemoteFileBrowserActivity") == true
        }
        assertTrue("the app opens the camera's browser: $intent", intent?.component?.className?.endsWith("RemoteFileBrowserActivity") == true)
        val browser = Robolectric.buildActivity(com.elsavo.photosync.activities.RemoteFileBrowserActivity::class.java, intent).setup().get()
        HostDevice.settle(1_000)
        return browser
    }

    /**
     * The browser lists the camera's two [photos] with previews from the camera; both are imported into Holidays byte
     * for byte; the first is selected and deleted (Delete selected, Yes): it is gone from the camera, the other stays.
     */
    fun browseImportAndDeleteOne(browser: Activity, camera: PtpCamera, photos: List<File>) {
        val originals = photos.associate { it.name to it.readBytes() }
        HostDevice.settle(20_000) { texts(browser).any { it.startsWith("2 items") } && camera.operations.count { it == "GetThumb" } >= 2 }
        println("browser: ${texts(browser)} ${camera.operations}")
        assertEquals(listOf("DSC_0001.JPG", "DSC_0002.JPG"), FtpHosts.remoteListed(browser).sorted())
        assertTrue("the previews came from the camera: ${camera.operations}", camera.operations.count { it == "GetThumb" } >= 2)

        val received = CardSteps.downloadAll(browser, emptyList(), "2 items", "Holidays", "DSC_")
        assertEquals(listOf("DSC_0001.JPG", "DSC_0002.JPG"), received)
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
        // the last photo's file is there as soon as its download begins: its bytes may still be on their way
        HostDevice.settle(20_000) { originals.all { (name, bytes) -> File(album, name).length() == bytes.size.toLong() } }
        for ((name, bytes) in originals) assertArrayEquals(name, bytes, File(album, name).readBytes())

        // a tap selects a photo; a long press on the footer's title opens the selection menu: Delete selected, Yes
        FtpHosts.touchRemoteFile(browser, "DSC_0001.JPG")
        FtpHosts.openSelectionMenu(browser)
        MainScreenSteps.tapMenu("Delete selected")
        answerAlert(browser, "Yes")
        HostDevice.settle(15_000) { !photos[0].exists() }
        println("after delete: ${texts(browser)} ${camera.operations}")
        assertFalse("DSC_0001.JPG is gone from the camera", photos[0].exists())
        assertTrue(photos[1].exists())
        FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("DSC_0002.JPG") }
        assertEquals(listOf("DSC_0002.JPG"), FtpHosts.remoteListed(browser))
    }
}
