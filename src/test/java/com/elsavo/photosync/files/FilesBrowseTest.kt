package com.elsavo.photosync.files

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.smb.SmbSetup
import com.elsavo.photosync.viewer.RemoteImageViewer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * E20 on the SD card in the Receive browser: G3 one photo of the card's folder opened full-screen in the remote
 * image viewer (long press > Viewer), and C12 a selected photo deleted on the card (overflow menu > Delete selected).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilesBrowseTest {

    @Test
    fun viewAPhotoFullScreenThenDeleteAnotherOnTheSdCard() {
        val card = CardSteps.insertSdCard()
        val (first, second) = FtpHosts.remotePhotos(File(card, "Trip"), "SD_0001.jpg", "SD_0002.jpg")
        val browser = CardSteps.openCard("Files") { main -> FtpHosts.answerAlert(main, "OK") }
        open(browser, "SD card")
        open(browser, "Trip")
        HostDevice.settle(10_000) { texts(browser).any { it.startsWith("2 items") } }
        assertEquals(listOf("SD_0001.jpg", "SD_0002.jpg"), SmbSetup.remoteRows(browser))

        // G3: a long press on the first photo opens its menu; Viewer shows it full-screen, its preview loaded
        longPress(browser, "SD_0001.jpg")
        answerForResult(browser) { menu ->
            println("photo menu: ${texts(menu)}")
            tap(menu, "Viewer")
            val viewer = FtpHosts.follow(menu, 10_000)!!.get() as RemoteImageViewer
            assertEquals("1 of 2", viewer.findViewById<android.widget.TextView>(R.id.paginator).text.toString())
            val photo = { viewer.findViewById<View>(R.id.imageviewer).findViewWithTag<android.widget.ImageView>("SD_0001.jpg") }
            HostDevice.settle(15_000) { photo()?.drawable != null }
            println("viewer: ${texts(viewer)} photo ${photo()?.drawable}")
            assertNotNull("the page of SD_0001.jpg shows its preview", photo()?.drawable)
            val shown = (browser as com.elsavo.photosync.activities.RemoteFileBrowserActivity).remoteFileAdapter!!.getItem(1)
            val preview = com.elsavo.photosync.media.RemoteFilePreviewCache.getFullScreenPreviewPath(shown)
            println("preview of ${shown.filename}: $preview ${preview.length()}")
            assertTrue("the full-screen preview of SD_0001.jpg is loaded", shown.filename == "SD_0001.jpg" && preview.length() > 0)
            viewer.findViewById<View>(R.id.btn_back).performClick()
            HostDevice.settle(500)
        }

        // C12: the second photo selected, overflow menu > Delete selected, Yes: gone from the card and the list
        SmbSetup.tapRemoteFile(browser, "SD_0002.jpg")
        browser.findViewById<View>(R.id.overflow_menu).performClick()
        HostDevice.settle(500)
        MainScreenSteps.tapMenu("Delete selected")
        answerForResult(browser) { alert -> tap(alert, "Yes") }
        HostDevice.settle(15_000) { !second.exists() }
        assertFalse("SD_0002.jpg is gone from the card", second.exists())
        assertTrue(first.exists())
        FtpHosts.waitFor(browser) { SmbSetup.remoteRows(browser) == listOf("SD_0001.jpg") }
        assertEquals(listOf("SD_0001.jpg"), SmbSetup.remoteRows(browser))

        // the stream of SD_0001.jpg (as the web server streams it): a skip past its end tells the bytes skipped, and
        // a read there gives the end of the stream
        val adapter = (browser as com.elsavo.photosync.activities.RemoteFileBrowserActivity).remoteFileAdapter!!
        val remote = (1 until adapter.itemCount).map { adapter.getItem(it) }.single { it.filename == "SD_0001.jpg" }
        com.elsavo.photosync.media.RemoteInputStream(remote).use {
            assertEquals(first.length(), it.skip(first.length() + 100))
            assertEquals(-1, it.read())
        }
    }

    /** Opens the folder [name] of the browser's list (a tap while the list still loads is not taken: tapped again). */
    private fun open(browser: Activity, name: String) {
        assertTrue("'$name' is listed: ${texts(browser)}", FtpHosts.waitForText(browser, name))
        for (attempt in 1..4) {
            tap(browser, name)
            FtpHosts.waitFor(browser, 3_000) { texts(browser).firstOrNull() == name }
            if (texts(browser).firstOrNull() == name || texts(browser).count { it == name } == 0) break
        }
        println("opened $name: ${texts(browser)}")
    }

    /** A finger held on the tile of [name] past the long-press time. */
    private fun longPress(browser: Activity, name: String) =
        FtpHosts.longPressTile(browser, SmbSetup.remoteRows(browser).indexOf(name) + 1)
}
