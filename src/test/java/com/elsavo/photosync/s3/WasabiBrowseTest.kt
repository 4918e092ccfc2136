package com.elsavo.photosync.s3

import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.elsavo.photosync.webdav.WebDavUser.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import s3regions.S3Regions
import java.io.File

/** E9 browse and download on Wasabi in the remote browser (Receive), with the bucket as the connection's Directory, against s3proxy (LocalS3) on port 443 as in WasabiTest. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class WasabiBrowseTest {
    private val server = LocalS3("wasabi-browse")

    @Before fun start() { server.start(); server.serveHttpsAs("s3.eu-central-1.wasabisys.com"); S3Regions.start() }
    @After fun stop() { server.stop(); HostDevice.failOnUncaught() }

    @Test
    fun e9_browseAFolderUnderTheDirectoryAndDownloadItsTwoPhotosIntoAnAlbum() {
        File(server.data, "photos").mkdirs()
        val sources = FtpHosts.remotePhotos(File(server.dir, "sources"), "DSC_0001.jpg", "DSC_0002.jpg")
        for (file in sources) server.put("photos", "Trip/" + file.name, file)
        ReceiveSteps.publicStorage()
        BillingHost.own(BillingHost.PREMIUM)
        com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()
        // each test is a new start of the app's process: the first use of AppPreferences seeds the services into the new store
        val main = WebDavUser.startApp(linkedMapOf("Camera" to 1, "Holidays" to 1)).also { AppPreferences.updateServices() }
        SendSteps.addConfiguration(WebDavUser.openSettings(), "Wasabi")
        var connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        if (runCatching { WebDavUser.find(connection, "Access Key ID", 3_000) }.isFailure)
            connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Access Key ID", server.accessKey)
        type(connection, "Secret access key", server.secretKey)
        tap(connection, "Region")
        tap(connection, "EU Central 1 (Amsterdam)")
        org.robolectric.Shadows.shadowOf(connection).clickMenuItem(android.R.id.home) // the toolbar's Up button
        HostDevice.settle(1_000)
        type(connection, "Directory", "photos")
        tap(connection, "Connect")
        HostDevice.settle(20_000) {
            AppPreferences.serviceWithName("wasabi")?.let { AppPreferences.configurationsForService(it) }?.any { it.isConfigured } == true
        }
        val browser = ReceiveSteps.browse(main, "Wasabi")

        // the top is the bucket's folder, whose two photos list (the Directory twice in its path listed none)
        ReceiveSteps.openFolder(browser, "Trip", 2)
        assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), FtpHosts.remoteListed(browser))
        // both into the album Holidays, with the server's bytes
        ReceiveSteps.downloadAllIntoHolidays(browser, sources)
    }
}
