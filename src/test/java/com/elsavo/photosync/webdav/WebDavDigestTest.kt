/*
 * Runs two tests against the Digest-only folder as the user bob. The first creates the account,
 * confirms the PROPFIND on /digest/ succeeded, and sends the device's two photos through the Send
 * menu. It then checks that exactly those two files exist on the server and that exactly two PUTs
 * were answered 201. The second reuses WebDavBrowseTest.browse with the digest credentials,
 * downloads Trip's two photos into Holidays, and checks that the GETs succeeded.
 */
package com.elsavo.photosync.webdav

import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.s3.ReceiveSteps
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E5, C2 and C10 on a WebDAV folder that only takes Digest auth (apache2 mod_auth_digest at /digest, ApacheDav). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class WebDavDigestTest {
    private val server = ApacheDav("digest")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop(); HostDevice.failOnUncaught() }

    @Test
    fun e5_c2_connectWithDigestAndSendTwoPhotos() {
        Screens.online()
        // Two photos in Camera make the Send row read "New photos and videos (2)".
        val main = FtpHosts.start(linkedMapOf("Camera" to 2))
        // a new start of the app's process seeds the services into the new store (see WebDavBrowseTest.startApp)
        com.elsavo.photosync.settings.AppPreferences.updateServices()
        // The settings controller returned by newAccount is taken through to destroyed, leaving
        // the main screen on top.
        WebDavUser.newAccount(main.get(), server, user = "bob", password = "secret2", directory = "digest").pause().stop().destroy()
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("PROPFIND /digest/ 207") })
        main.get().findViewById<View>(R.id.sync_button).performClick()
        val menu = FtpHosts.follow(main.get())!!.get()
        // the menu keeps the Receive side from the test before: the user switches to Send
        MainScreenSteps.tap(menu, "Send")
        MainScreenSteps.tap(menu, "New photos and videos (2)")
        MainScreenSteps.tap(menu, "WebDAV")
        FtpHosts.selectTopFolder(main.get(), menu)
        // Waits until at least two IMG_ files exist anywhere under the server's folder.
        HostDevice.settle(60_000) { server.files.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }
        // The extra settle lets the exact checks below also see files or requests that arrive
        // late.
        HostDevice.settle(3_000)
        println("requests: ${server.requests()}")
        // walk recurses, so no other file anywhere in the share may exist.
        assertEquals(setOf("IMG_0001.jpg", "IMG_0002.jpg"), server.files.walk().filter { it.isFile }.map { it.name }.toSet())
        // Exactly two PUTs answered 201: a repeated upload would fail this check.
        assertTrue(server.requests().toString(), server.requests().count { it.startsWith("PUT /digest/") && it.contains(" 201 ") } == 2)
    }

    @Test
    fun c10_downloadTwoPhotosFromTheDigestFolder() {
        ReceiveSteps.publicStorage()
        val (browser, files) = WebDavBrowseTest.browse(server, linkedMapOf("Camera" to 1, "Holidays" to 1), "Trip",
            "DSC_0001.jpg", "DSC_0002.jpg", user = "bob", password = "secret2", directory = "digest")
        FtpHosts.openRemoteFolder(browser, "Trip", 2)
        ReceiveSteps.downloadAllIntoHolidays(browser, files)
        // The prefix matches GETs of both DSC_0001.jpg and DSC_0002.jpg.
        assertTrue(server.requests().toString(), server.requests().count { it.startsWith("GET /digest/Trip/DSC_000") && it.contains(" 200 ") } >= 2)
    }
}
