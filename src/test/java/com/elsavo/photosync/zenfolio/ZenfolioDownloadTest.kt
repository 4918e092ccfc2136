package com.elsavo.photosync.zenfolio

import android.app.Activity
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.s3.ReceiveSteps
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenfolio.ZenfolioServer
import java.io.File

/** C12 delete and C10 download on Zenfolio in the remote browser (Receive), against the stand-in of its API (stubs/zenfolio). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class ZenfolioDownloadTest {
    private val server = ZenfolioServer("alice", "secret1")

    @Before fun start() = server.start()
    @After fun stop() { server.stop(); HostDevice.failOnUncaught() }

    /** The app started, the account signed in through its login dialog, Receive > Zenfolio opened on the photo set [album]. */
    private fun browseAlbum(album: String, items: Int): Activity {
        BillingHost.own(BillingHost.PHOTO_SERVICES)
        com.elsavo.photosync.Screens.online()
        // each test is a new start of the app's process: the first use of AppPreferences seeds the services into the new store
        val main = FtpHosts.start(linkedMapOf("Camera" to 1, "Holidays" to 1)).get().also { AppPreferences.updateServices() }
        val settings = FtpHosts.openSettings(main)
        WebDavUser.tap(settings.get(), "Configure")
        WebDavUser.tap(settings.get(), "Zenfolio")
        ZenfolioTest.signIn(settings.get(), server)
        HostDevice.settle(20_000) {
            AppPreferences.serviceWithName("zenfolio")?.let { AppPreferences.configurationsForService(it) }?.lastOrNull()?.isConfigured == true
        }
        settings.pause().stop().destroy()
        val browser = ReceiveSteps.browse(main, "Zenfolio")
        assertTrue("'$album' is listed: ${texts(browser)}", FtpHosts.waitFor(browser, 20_000) { texts(browser).any { it.startsWith(album) } })
        FtpHosts.touch(browser, FtpHosts.viewWithText(browser, texts(browser).first { it.startsWith(album) })!!)
        assertTrue("$items items in $album: ${texts(browser)}", FtpHosts.waitFor(browser) { texts(browser).any { it.startsWith("$items items") } })
        return browser
    }

    /** Three photos in the photo set Trip, and the same files on this machine. */
    private fun trip(): Pair<ZenfolioServer.Element, List<File>> {
        val trip = server.addPhotoSet("Trip")
        val sources = FtpHosts.remotePhotos(File("target/zenfolio-download").absoluteFile, "DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg")
        for (file in sources) server.addPhoto(trip, file.name, file.readBytes())
        return trip to sources
    }

    @Test
    fun c12_deleteASelectedPhoto() {
        val (trip, _) = trip()
        val browser = browseAlbum("Trip", 3)
        assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg", "DSC_0003.jpg"), FtpHosts.remoteListed(browser))
        // a tap selects a photo, overflow menu > Delete selected, Yes: the photo is gone from the photo set
        ReceiveSteps.deleteSelected(browser, "DSC_0003.jpg", 3)
        HostDevice.settle(20_000) { trip.photos.size == 2 }
        println("calls: ${server.calls}")
        assertEquals(listOf("DSC_0001.jpg", "DSC_0002.jpg"), trip.photos.map { it.fileName })
        assertTrue(FtpHosts.waitFor(browser) { FtpHosts.remoteListed(browser) == listOf("DSC_0001.jpg", "DSC_0002.jpg") })
    }

    @Test
    fun c10_downloadTheAlbumsPhotosIntoAnAlbum() {
        val (_, sources) = trip()
        ReceiveSteps.publicStorage()
        val browser = browseAlbum("Trip", 3)
        val album = ReceiveSteps.downloadAllIntoHolidays(browser, sources)
        assertEquals(sources.map { it.name }.toSet(), album.list()!!.filter { it.startsWith("DSC_") }.toSet())
    }
}
