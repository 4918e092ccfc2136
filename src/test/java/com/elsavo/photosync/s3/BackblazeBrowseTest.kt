/*
 * Two Robolectric tests drive the app's Backblaze B2 setup against a B2Server seeded directly
 * through its buckets and files maps. Both store two JPEGs under Trip/ in the bucket photos, add a
 * B2 configuration whose Directory is that bucket, wait until it is configured and open the remote
 * browser through ReceiveSteps.browse. The first lists the Trip folder, downloads both photos into
 * the album Holidays and deletes one, checking the server's files afterwards. The second reads one
 * photo through RemoteInputStream straight into a byte array. Each class starts the server inside
 * its test and runs HostDevice.failOnUncaught after it.
 */
package com.elsavo.photosync.s3

import android.view.View
import backblaze.B2Server
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.elsavo.photosync.webdav.WebDavUser.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** C9 browse, C10 download and C12 delete on Backblaze B2 in the remote browser (Receive), with the bucket as the connection's Directory, against the B2 stand-in (stubs/backblaze). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class BackblazeBrowseTest {
    private val server = B2Server("0051key", "K005secret")

    @After fun stop() = HostDevice.failOnUncaught()

    @Test
    fun c9_c10_c12_browseTheBucketDownloadItsTwoPhotosAndDeleteOne() {
        server.start()
        // Maps bucket id to name: stored files refer to the id b-photos, while the app is given
        // the name photos as its Directory.
        server.buckets["b-photos"] = "photos"
        val sources = FtpHosts.remotePhotos(File("target/b2-browse").absoluteFile, "DSC_0001.jpg", "DSC_0002.jpg")
        // Each file gets the id f-<name> and the key Trip/<name>, e.g. f-DSC_0001.jpg and
        // Trip/DSC_0001.jpg, so the bucket shows one folder Trip holding two photos.
        for (file in sources) B2Server.StoredFile("f-" + file.name, "b-photos", "Trip/" + file.name, "image/jpeg", file.readBytes(),
            System.currentTimeMillis()).let { server.files[it.id] = it }
        // Makes DCIM reachable through the documents provider, which the download into Holidays
        // needs.
        ReceiveSteps.publicStorage()
        BillingHost.own(BillingHost.PREMIUM)
        com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()
        // Holidays starts with one photo, which is why the album list in chooseHolidays shows
        // Holidays (1).
        val main = WebDavUser.startApp(linkedMapOf("Camera" to 1, "Holidays" to 1))
        SendSteps.addConfiguration(WebDavUser.openSettings(), "Backblaze B2")
        var connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        // If the form's key field is not found within 3 seconds, the next started settings screen
        // is taken as the form.
        if (runCatching { WebDavUser.find(connection, "Application key ID", 3_000) }.isFailure)
            connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Application key ID", server.keyId)
        type(connection, "Application key", server.key)
        type(connection, "Directory", "photos")
        tap(connection, "Connect")
        // == true turns a missing service (null) into false, so the wait keeps polling for up to
        // 20 seconds.
        HostDevice.settle(20_000) {
            AppPreferences.serviceWithName("backblaze")?.let { AppPreferences.configurationsForService(it) }?.any { it.isConfigured } == true
        }
        val browser = ReceiveSteps.browse(main, "Backblaze B2")

        // C9: with the bucket as the Directory the top is the bucket's folder, whose two photos list (the Directory twice in
        // its path listed none)
        println("B2 root: ${texts(browser)}")
        ReceiveSteps.openFolder(browser, "Trip", 2)
        assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), FtpHosts.remoteListed(browser))

        // C10: both into the album Holidays, with the same bytes
        ReceiveSteps.downloadAllIntoHolidays(browser, sources)

        // C12: a tap selects a photo, overflow menu > Delete selected, Yes: b2_delete_file_version, then the list again
        FtpHosts.touchRemoteFile(browser, "DSC_0002.jpg")
        // Waits for the selection to show in the browser before the menu is opened; on failure the
        // message lists the browser's texts.
        assertTrue(texts(browser).toString(), FtpHosts.waitFor(browser) { texts(browser).any { it.contains("1 selected") } })
        browser.findViewById<View>(R.id.overflow_menu).performClick()
        HostDevice.settle(500)
        MainScreenSteps.tapMenu("Delete selected")
        val asked = FtpHosts.answerForResult(browser) { alert -> FtpHosts.tap(alert, "Yes") }
        // The alert's question comes back as the tmessage extra of the result it returns.
        assertEquals("Do you really want to delete 1 file from the remote location?", asked.getStringExtra("tmessage"))
        HostDevice.settle(20_000) { server.filesIn("photos").size == 1 }
        // Names from filesIn keep the folder prefix Trip/.
        assertEquals(listOf("Trip/DSC_0001.jpg"), server.filesIn("photos").map { it.name })
        assertTrue(texts(browser).toString(), FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("DSC_0001.jpg") })
    }
}

/**
 * A photo of the bucket read from its stream into a buffer at an offset, after bytes the reader holds already, against the
 * B2 stand-in (stubs/backblaze); a class of its own, as the app keeps its configurations in singletons.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class BackblazeStreamTest {
    private val server = B2Server("0051key", "K005secret")

    @After fun stop() = HostDevice.failOnUncaught()

    @Test
    fun aPhotoReadFromItsStreamAtAnOffsetInTheBufferLandsThereAndKeepsTheBytesBefore() {
        server.start()
        server.buckets["b-photos"] = "photos"
        val sources = FtpHosts.remotePhotos(File("target/b2-stream").absoluteFile, "DSC_0001.jpg", "DSC_0002.jpg")
        for (file in sources) B2Server.StoredFile("f-" + file.name, "b-photos", "Trip/" + file.name, "image/jpeg", file.readBytes(),
            System.currentTimeMillis()).let { server.files[it.id] = it }
        val source = sources.first()
        ReceiveSteps.publicStorage()
        BillingHost.own(BillingHost.PREMIUM)
        com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()
        val main = WebDavUser.startApp(linkedMapOf("Camera" to 1, "Holidays" to 1))
        SendSteps.addConfiguration(WebDavUser.openSettings(), "Backblaze B2")
        var connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        if (runCatching { WebDavUser.find(connection, "Application key ID", 3_000) }.isFailure)
            connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Application key ID", server.keyId)
        type(connection, "Application key", server.key)
        type(connection, "Directory", "photos")
        tap(connection, "Connect")
        HostDevice.settle(20_000) {
            AppPreferences.serviceWithName("backblaze")?.let { AppPreferences.configurationsForService(it) }?.any { it.isConfigured } == true
        }
        val browser = ReceiveSteps.browse(main, "Backblaze B2")
        ReceiveSteps.openFolder(browser, "Trip", 2)
        // Throws if the adapter is null. Position 0 is left out of the search, and single fails
        // unless exactly one row is DSC_0001.jpg.
        val adapter = (browser as com.elsavo.photosync.activities.RemoteFileBrowserActivity).remoteFileAdapter!!
        val remote = (1 until adapter.itemCount).map { adapter.getItem(it) }.single { it.filename == "DSC_0001.jpg" }

        val size = source.length().toInt()
        // Every byte starts as 7; the first 100 are the bytes held before the read and must come
        // out unchanged.
        val buffer = ByteArray(100 + size) { 7 }
        // Stays -2 if the thread throws or has not finished within 30 seconds, so the assertion
        // then fails showing -2.
        var read = -2
        // A single read call must deliver all size bytes from offset 100; use closes the stream
        // afterwards.
        Thread { read = com.elsavo.photosync.media.RemoteInputStream(remote).use { it.read(buffer, 100, size) } }.apply { start(); join(30_000) }
        assertEquals(size, read)
        org.junit.Assert.assertArrayEquals(ByteArray(100) { 7 }, buffer.copyOfRange(0, 100))
        // For example, with a 2,000-byte photo the buffer is 2,100 bytes: indexes 0 to 99 stay 7,
        // and indexes 100 to 2,099 must equal the file.
        org.junit.Assert.assertArrayEquals(source.readBytes(), buffer.copyOfRange(100, 100 + size))
    }
}
