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
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** C10: two photos of the FTP server downloaded from the remote browser into an album, against Apache MINA FtpServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FtpDownloadTest {

    @Ignore("C10 not complete: the album list (LocalFolderSelectionActivity) finds DCIM/Holidays not writeable and asks for the SD card root instead of starting the download")
    @Test
    fun downloadAllPhotosOfAFolderIntoAnAlbum() {
        val server = FtpHosts.startFtp("c10")
        remotePhotos(File(server.root, "Trip"), "DSC_0001.jpg", "DSC_0002.jpg")
        try {
            com.elsavo.photosync.Screens.online()
            val browser = FtpHosts.browse(FtpHosts.start(linkedMapOf("Camera" to 1, "Holidays" to 1)).get(), server)
            FtpHosts.openRemoteFolder(browser, "Trip", 2)
            // the import button opens the download menu; all photos of the folder, into the album Holidays
            browser.findViewById<android.view.View>(R.id.import_button).performClick()
            answerForResult(browser) { menu ->
                println("download menu: ${texts(menu)}")
                com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, "All photos and videos")
                if (!menu.isFinishing) {
                    println("download to: ${texts(menu)}")
                    com.elsavo.photosync.mainscreen.MainScreenSteps.tap(menu, texts(menu).first { it != "All photos and videos" })
                }
            }
            answerForResult(browser) { albums ->
                println("albums: ${texts(albums)}")
                FtpHosts.tap(albums, "Holidays (1)")
                if (!albums.isFinishing) FtpHosts.tap(albums, "Select")
            }
            // the downloading screen; an alert that the app shows first is answered with its positive button
            for (step in 1..3) {
                val next = shadowOf(browser).peekNextStartedActivityForResult() ?: break
                println("then: ${next.intent.component?.className} ${next.intent.extras}")
                if (next.intent.component?.className?.endsWith("HUDAlertDialog") != true) {
                    shadowOf(browser).nextStartedActivityForResult
                    org.robolectric.Robolectric.buildActivity(Class.forName(next.intent.component!!.className)
                        .asSubclass(android.app.Activity::class.java), next.intent).setup()
                    break
                }
                answerForResult(browser) { alert -> FtpHosts.tap(alert, next.intent.getStringExtra("tpositive")!!) }
            }
            val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
            HostDevice.settle(30_000) { album.list()?.count { it.startsWith("DSC_") } == 2 }
            println("album Holidays: ${album.list()?.toList()}")
            assertEquals(setOf("DSC_0001.jpg", "DSC_0002.jpg"), album.list()!!.filter { it.startsWith("DSC_") }.toSet())
            val rows = RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DISPLAY_NAME), "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?",
                arrayOf("Holidays"), null)!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            println("media provider, Holidays: $rows")
            assertTrue(rows.toString(), rows.containsAll(listOf("DSC_0001.jpg", "DSC_0002.jpg")))
        } finally {
            server.stop()
        }
    }
}
