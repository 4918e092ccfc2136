package com.elsavo.photosync.s3

import android.app.Activity
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.elsavo.photosync.webdav.WebDavUser.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import s3regions.S3Regions
import java.io.File

/** C9 browse, C12 delete and C10 download on Amazon S3 in the remote browser (Receive), with the bucket as the connection's Directory, against s3proxy (LocalS3). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class AmazonS3BrowseTest {
    val server = LocalS3("amazons3-browse", virtualHost = true)

    @Before fun start() { server.start(); S3Regions.start() }
    @After fun stop() { server.stop(); HostDevice.failOnUncaught() }

    /** The app started, an Amazon S3 account typed in and connected, then Receive > Amazon S3: the remote browser. */
    fun browse(): Activity {
        BillingHost.own(BillingHost.PREMIUM)
        com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()
        val main = WebDavUser.startApp(linkedMapOf("Camera" to 1, "Holidays" to 1))
        SendSteps.addConfiguration(WebDavUser.openSettings(), "Amazon S3")
        var connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        if (runCatching { WebDavUser.find(connection, "Access Key ID", 3_000) }.isFailure)
            connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Access Key ID", server.accessKey)
        type(connection, "Secret access key", server.secretKey)
        tap(connection, "Region")
        tap(connection, "US East (N. Virginia)")
        org.robolectric.Shadows.shadowOf(connection).clickMenuItem(android.R.id.home) // the toolbar's Up button
        HostDevice.settle(1_000)
        type(connection, "API URL (optional)", server.url)
        type(connection, "Directory", "photos")
        tap(connection, "Connect")
        HostDevice.settle(20_000) {
            AppPreferences.serviceWithName("amazons3")?.let { AppPreferences.configurationsForService(it) }?.any { it.isConfigured } == true
        }
        return ReceiveSteps.browse(main, "Amazon S3")
    }

    @Test
    fun c9_c12_c10_browseTheBucketRefuseToDeleteAndDownloadItsTwoPhotosIntoAnAlbum() {
        File(server.data, "photos").mkdirs()
        val sources = FtpHosts.remotePhotos(File(server.dir, "sources"), "DSC_0001.jpg", "DSC_0002.jpg")
        for (file in sources) server.put("photos", "Trip/" + file.name, file)
        ReceiveSteps.publicStorage()
        val browser = browse()

        // C9: with the bucket as the Directory the top is the bucket's folder, whose two photos list (the Directory twice in
        // its path listed none)
        println("S3 root: ${texts(browser)}")
        ReceiveSteps.openFolder(browser, "Trip", 2)
        assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), FtpHosts.remoteListed(browser))

        // C12: a tap selects a photo, overflow menu > Delete selected, Yes
        FtpHosts.touchRemoteFile(browser, "DSC_0002.jpg")
        assertTrue(texts(browser).toString(), FtpHosts.waitFor(browser) { texts(browser).any { it.contains("1 selected") } })
        browser.findViewById<View>(R.id.overflow_menu).performClick()
        HostDevice.settle(500)
        MainScreenSteps.tapMenu("Delete selected")
        val asked = answerForResult(browser) { alert -> FtpHosts.tap(alert, "Yes") }
        println("asked: ${asked.getStringExtra("tmessage")}")
        // the app's S3 client does not delete (its unversioned delete always answers with this message)
        assertEquals("Deleting files is not supported here.", FtpHosts.answerAlert(browser, "OK").getStringExtra("tmessage"))
        println("objects: ${server.objects("photos")}")
        assertEquals(setOf("Trip/DSC_0001.jpg", "Trip/DSC_0002.jpg"), server.objects("photos").keys)
        assertTrue(FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("DSC_0001.jpg", "DSC_0002.jpg") })

        // C10: both into the album Holidays, with the server's bytes
        ReceiveSteps.downloadAllIntoHolidays(browser, sources)
    }
}

/** C9 browse on Amazon S3 of a folder that holds a video above 2 GiB (sparse in s3proxy's store) beside a photo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class AmazonS3LargeVideoBrowseTest {
    private val test = AmazonS3BrowseTest()

    @Before fun start() = test.start()
    @After fun stop() = test.stop()

    @Test
    fun c9_aFolderWithAVideoOf3GiBListsItWithItsSize() {
        File(test.server.data, "photos").mkdirs()
        val photo = FtpHosts.remotePhotos(File(test.server.dir, "sources"), "DSC_0001.jpg").single()
        test.server.put("photos", "Trip/DSC_0001.jpg", photo)
        test.server.put("photos", "Trip/MVI_0002.mp4", photo)
        java.io.RandomAccessFile(File(test.server.data, "photos/Trip/MVI_0002.mp4"), "rw").use { it.setLength(3L shl 30) }
        ReceiveSteps.publicStorage()
        val browser = test.browse()

        ReceiveSteps.openFolder(browser, "Trip", 2)
        assertEquals(listOf("DSC_0001.jpg", "MVI_0002.mp4"), FtpHosts.remoteListed(browser))
        val adapter = (browser as com.elsavo.photosync.activities.RemoteFileBrowserActivity).remoteFileAdapter!!
        assertEquals(3L shl 30, (1 until adapter.itemCount).map { adapter.getItem(it) }.single { it.filename == "MVI_0002.mp4" }.length)
    }
}
