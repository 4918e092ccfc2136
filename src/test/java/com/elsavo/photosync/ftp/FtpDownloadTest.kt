package com.elsavo.photosync.ftp

import android.os.Environment
import android.provider.MediaStore
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.grantDcimTree
import com.elsavo.photosync.ftp.FtpHosts.startDownloadScreen
import com.elsavo.photosync.ftp.FtpHosts.remotePhotos
import com.elsavo.photosync.ftp.FtpHosts.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        // as on a device, the public folders (DCIM) lie in the external storage root (Robolectric keeps them apart)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        // the system's documents provider, serving the device's primary storage (the folder picker's part below)
        host.externalstorage.ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(host.externalstorage.ExternalStorageProvider.AUTHORITY,
            org.robolectric.Robolectric.buildContentProvider(host.externalstorage.ExternalStorageProvider::class.java)
                .create(host.externalstorage.ExternalStorageProvider.info()).get())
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
                // from Android 10 the album asks for write access: the app's alert, then the system folder picker,
                // where the user picks DCIM on the device's storage
                grantDcimTree(albums)
                if (!albums.isFinishing) FtpHosts.tap(albums, "Select")
                println("albums result: ${shadowOf(albums).resultCode} ${shadowOf(albums).resultIntent?.extras}")
            }
            // the downloading screen; an alert that the app shows first is answered with its positive button
            startDownloadScreen(browser)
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
