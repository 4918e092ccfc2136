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
import org.robolectric.Shadows.shadowOf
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
            // as on a device, the public folders (DCIM) lie in the external storage root, served by the documents provider
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
            host.externalstorage.ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(host.externalstorage.ExternalStorageProvider.AUTHORITY,
                org.robolectric.Robolectric.buildContentProvider(host.externalstorage.ExternalStorageProvider::class.java)
                    .create(host.externalstorage.ExternalStorageProvider.info()).get())
            val (main, settings) = SmbSetup.startWithConfiguration(server, linkedMapOf("Camera" to 1, "Holidays" to 1))
            settings.pause().stop().destroy()
            val browser = openShare(main.get())
            SmbSetup.tapItem(browser, "Trip")
            assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "3 items · 0 selected · 3 new", 20_000))
            SmbSetup.tapRemoteFile(browser, "DSC_0001.jpg")
            SmbSetup.tapRemoteFile(browser, "DSC_0003.jpg")
            assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "3 items · 2 selected · 3 new", 5_000))

            // the import button: the selected photos, into the album Holidays
            browser.findViewById<View>(R.id.import_button).performClick()
            answerForResult(browser) { menu ->
                println("download menu: ${texts(menu)}")
                MainScreenSteps.tap(menu, "Selected photos and videos")
                if (!menu.isFinishing) MainScreenSteps.tap(menu, texts(menu).first { it != "Selected photos and videos" })
            }
            answerForResult(browser) { albums ->
                FtpHosts.tap(albums, "Holidays (1)")
                // the app asks for write access to the album: its alert, then the system folder picker, where DCIM is picked
                if (!albums.isFinishing && shadowOf(albums).peekNextStartedActivityForResult() != null) {
                    answerForResult(albums) { FtpHosts.tap(it, it.intent.getStringExtra("tpositive")!!) }
                    val picker = shadowOf(albums).nextStartedActivityForResult
                    assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
                    val tree = android.provider.DocumentsContract.buildTreeDocumentUri(
                        host.externalstorage.ExternalStorageProvider.AUTHORITY, "primary:DCIM")
                    shadowOf(albums).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(tree)
                        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
                    HostDevice.settle(1_000)
                }
                if (!albums.isFinishing) FtpHosts.tap(albums, "Select")
            }
            startDownloadScreen(browser)
            val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
            HostDevice.settle(30_000) { album.list()?.count { it.startsWith("DSC_") } == 2 }
            println("album Holidays: ${album.list()?.toList()}")
            assertEquals(setOf("DSC_0001.jpg", "DSC_0003.jpg"), album.list()!!.filter { it.startsWith("DSC_") }.toSet())
            for (i in listOf(0, 2)) assertArrayEquals(remote[i].readBytes(), File(album, remote[i].name).readBytes())
        }
    }

    companion object {
        /** Receive > SMB on the main screen: the remote browser on the share. */
        fun openShare(main: android.app.Activity): android.app.Activity {
            main.findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main)!!.get()
            MainScreenSteps.tap(menu, "Receive")
            MainScreenSteps.tap(menu, "SMB")
            val browser = FtpHosts.follow(main, 10_000)!!.get()
            assertTrue(texts(browser).toString(), FtpHosts.waitForText(browser, "Trip", 20_000))
            return browser
        }

        /** The screen that the browser starts for the transfer (an alert first is answered with its positive button). */
        fun startDownloadScreen(browser: android.app.Activity) {
            for (step in 1..5) {
                val next = shadowOf(browser).peekNextStartedActivityForResult() ?: break
                println("then: ${next.intent.component?.className} ${next.intent.extras} ${next.requestCode}")
                // a screen started without waiting for a result (the browser's own start) is not the app's answer
                if (next.requestCode < 0) { shadowOf(browser).nextStartedActivityForResult; continue }
                if (next.intent.component?.className?.endsWith("HUDAlertDialog") != true) {
                    shadowOf(browser).nextStartedActivityForResult
                    org.robolectric.Robolectric.buildActivity(Class.forName(next.intent.component!!.className)
                        .asSubclass(android.app.Activity::class.java), next.intent).setup()
                    break
                }
                answerForResult(browser) { alert -> FtpHosts.tap(alert, next.intent.getStringExtra("tpositive")!!) }
            }
        }
    }
}
