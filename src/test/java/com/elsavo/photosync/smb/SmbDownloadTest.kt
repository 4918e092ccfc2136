/*
 * Downloads two of three photos from a Samba share into the local album Holidays through the SMB
 * remote browser, then checks the names and bytes of the copies. Public storage is prepared before
 * the app starts with one photo each in Camera and Holidays. openShare, in the companion, is also
 * used by the cross-transfer test.
 */
package com.elsavo.photosync.smb

import android.os.Environment
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C10 for SMB: two of three photos of the share selected in the remote browser and downloaded into an album; Samba's smbd. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class SmbDownloadTest {

    @org.junit.After
    fun noUncaught() = HostDevice.failOnUncaught()

    @Test
    fun downloadTwoSelectedPhotosIntoAnAlbum() {
        SambaServer("c10").use { server ->
            val remote = FtpHosts.remotePhotos(File(server.photos, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg")
            com.elsavo.photosync.s3.ReceiveSteps.publicStorage()
            val (main, settings) = SmbSetup.startWithConfiguration(server, linkedMapOf("Camera" to 1, "Holidays" to 1))
            settings.pause().stop().destroy()
            val browser = openShare(main.get())
            SmbSetup.tapItem(browser, "Trip")
            assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "3 items · 0 selected · 3 new", 20_000))
            SmbSetup.tapRemoteFile(browser, "DSC_0001.jpg")
            SmbSetup.tapRemoteFile(browser, "DSC_0003.jpg")
            // The counter shows that both taps registered as selections before the import starts.
            assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "3 items · 2 selected · 3 new", 5_000))

            // the import button: the selected photos, into the album Holidays
            browser.findViewById<View>(R.id.import_button).performClick()
            answerForResult(browser) { menu ->
                println("download menu: ${texts(menu)}")
                MainScreenSteps.tap(menu, "Selected photos and videos")
                // When the first choice does not close the menu, the first other entry is taken as
                // the target, whatever its label.
                if (!menu.isFinishing) MainScreenSteps.tap(menu, texts(menu).first { it != "Selected photos and videos" })
            }
            com.elsavo.photosync.s3.ReceiveSteps.chooseHolidays(browser)
            val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
            // Equal lengths show each copy is complete and not just created; remote[0] and
            // remote[2] are the two selected photos.
            HostDevice.settle(30_000) { listOf(0, 2).all { File(album, remote[it].name).length() == remote[it].length() } }
            println("album Holidays: ${album.list()?.toList()}")
            // The filter leaves out any files already in the album whose names do not start with
            // DSC_.
            assertEquals(setOf("DSC_0001.jpg", "DSC_0003.jpg"), album.list()!!.filter { it.startsWith("DSC_") }.toSet())
            for (i in listOf(0, 2)) assertArrayEquals(remote[i].readBytes(), File(album, remote[i].name).readBytes())
        }
    }

    companion object {
        /** Receive > SMB on the main screen: the remote browser on the share. */
        fun openShare(main: android.app.Activity): android.app.Activity {
            // The action menu and then the browser are each followed as the activity the main
            // screen started.
            main.findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main)!!.get()
            MainScreenSteps.tap(menu, "Receive")
            MainScreenSteps.tap(menu, "SMB")
            val browser = FtpHosts.follow(main, 10_000)!!.get()
            // Returns only after the Trip folder is listed, so callers can tap into it at once.
            assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "Trip", 20_000))
            return browser
        }
    }
}
