/*
 * Seeds the server with a Trip folder of two JPEGs, opens it in the remote browser through a new
 * account, and downloads all of its photos into the local album Holidays. It then checks that the
 * two files are on disk in DCIM/Holidays and that the media provider lists both under the bucket
 * Holidays.
 */
package com.elsavo.photosync.ftp

import android.os.Environment
import android.provider.MediaStore
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** C10: two photos of the FTP server downloaded from the remote browser into an album, against Apache MINA FtpServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class FtpDownloadTest {

    @Test
    fun downloadAllPhotosOfAFolderIntoAnAlbum() {
        val server = FtpHosts.startFtp("c10")
        remotePhotos(File(server.root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        com.elsavo.photosync.s3.ReceiveSteps.publicStorage()
        try {
            com.elsavo.photosync.Screens.online()
            // Holidays starts with one photo of its own, which is why the checks below look only
            // at DSC_ names.
            val browser = FtpHosts.browse(FtpHosts.start(linkedMapOf("Camera" to 1, "Holidays" to 1)).get(), server.port)
            // Waits until the footer counts two items, so both photos are loaded before the import
            // button is pressed.
            FtpHosts.openRemoteFolder(browser, "Trip", 2)
            // the import button opens the download menu; all photos of the folder, into the album Holidays
            browser.findViewById<android.view.View>(R.id.import_button).performClick()
            answerForResult(browser) { menu ->
                println("download menu: ${texts(menu)}")
                com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "All photos and videos")
                // The menu may close after the first choice; if it stays open, the first other
                // entry on it is taken as the destination.
                if (!menu.isFinishing) {
                    println("download to: ${texts(menu)}")
                    com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, texts(menu).first { it != "All photos and videos" })
                }
            }
            com.elsavo.photosync.s3.ReceiveSteps.chooseHolidays(browser)
            val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
            HostDevice.settle(30_000) { album.list()?.count { it.startsWith("DSC_") } == 2 }
            println("album Holidays: ${album.list()?.toList()}")
            assertEquals(setOf("DSC_0001.jpg", "DSC_0002.jpg"), album.list()!!.filter { it.startsWith("DSC_") }.toSet())
            // Only rows whose bucket is Holidays are read; generateSequence pulls DISPLAY_NAME
            // until moveToNext returns false, and use closes the cursor.
            val rows = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DISPLAY_NAME), "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?",
                arrayOf("Holidays"), null)!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            println("media provider, Holidays: $rows")
            // The check uses containsAll rather than equality, since the album's own photo is
            // listed too.
            assertTrue(rows.toString(), rows.containsAll(listOf("DSC_0001.jpg", "DSC_0002.jpg")))
        } finally {
            server.stop()
        }
    }
}
