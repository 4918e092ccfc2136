package com.elsavo.photosync.webdav

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import host.externalstorage.ExternalStorageProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** C10 on WebDAV: two photos of a server folder downloaded from the remote browser into an album, against apache2 mod_dav (ApacheDav). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class WebDavDownloadTest {
    private val server = ApacheDav("download")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop(); HostDevice.failOnUncaught() }

    @Test
    fun c10_downloadTheFoldersPhotosIntoAnAlbum() {
        // as on a device, the public folders (DCIM) lie in the external storage root, served by the system's documents provider
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY,
            org.robolectric.Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ExternalStorageProvider.info()).get())
        val (browser, files) = WebDavBrowseTest.browse(server, linkedMapOf("Camera" to 1, "Holidays" to 1), "Trip", "DSC_0001.jpg", "DSC_0002.jpg")
        FtpHosts.openRemoteFolder(browser, "Trip", 2)
        // import button > All photos and videos, into the album Holidays
        browser.findViewById<View>(R.id.import_button).performClick()
        answerForResult(browser) { menu ->
            MainScreenSteps.tap(menu, "All photos and videos")
            if (!menu.isFinishing) MainScreenSteps.tap(menu, texts(menu).first { it != "All photos and videos" })
        }
        answerForResult(browser) { albums ->
            FtpHosts.tap(albums, "Holidays (1)")
            // the album asks for write access: the app's alert, then the system folder picker, where the user picks DCIM
            if (!albums.isFinishing && shadowOf(albums).peekNextStartedActivityForResult() != null) {
                answerForResult(albums) { FtpHosts.tap(it, it.intent.getStringExtra("tpositive")!!) }
                val picker = shadowOf(albums).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
                val tree = android.provider.DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:DCIM")
                shadowOf(albums).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree).addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
                HostDevice.settle(1_000)
            }
            if (!albums.isFinishing) FtpHosts.tap(albums, "Select")
        }
        // the downloading screen, after any alert the app shows first (answered with its positive button)
        for (step in 1..5) {
            val next = shadowOf(browser).peekNextStartedActivityForResult() ?: break
            println("then: ${next.intent.component?.className} ${next.requestCode}")
            // a screen started without waiting for a result (the browser's own start) is not the app's answer here
            if (next.requestCode < 0) { shadowOf(browser).nextStartedActivityForResult; continue }
            if (next.intent.component?.className?.endsWith("HUDAlertDialog") != true) {
                shadowOf(browser).nextStartedActivityForResult
                org.robolectric.Robolectric.buildActivity(Class.forName(next.intent.component!!.className)
                    .asSubclass(Activity::class.java), next.intent).setup()
                break
            }
            answerForResult(browser) { alert -> FtpHosts.tap(alert, next.intent.getStringExtra("tpositive")!!) }
        }
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holidays")
        HostDevice.settle(30_000) { album.list()?.count { it.startsWith("DSC_") } == 2 }
        println("album Holidays: ${album.list()?.toList()}; requests: ${server.requests()}")
        for (file in files) assertArrayEquals(file.name, file.readBytes(), File(album, file.name).readBytes())
    }

}
