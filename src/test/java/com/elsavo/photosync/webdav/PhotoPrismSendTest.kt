/*
 * Sends the two new Camera photos to an ApacheDav server through an account created for the
 * "PhotoPrism" service, with the top folder chosen as target. It waits for both files on disk,
 * then checks that each upload carried the extra headers that ApacheDav writes into its access
 * log.
 */
package com.elsavo.photosync.webdav

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.ftp.FtpHosts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E7 PhotoPrism, sending: the new photos reach apache2 mod_dav (ApacheDav) with PhotoPrism's upload headers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhotoPrismSendTest {
    /**
     * Each test gets its own server folder and ports, created in start and removed in stop.
     */
    private val server = ApacheDav("photoprism-send")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun e7_twoNewPhotosSentWithTheirRecordTimeAndFavoriteHeaders() {
        Screens.online()
        val main = FtpHosts.start(linkedMapOf("Camera" to 2))
        WebDavUser.newAccount(main.get(), server, service = "PhotoPrism").pause().stop().destroy()
        FtpHosts.selectTopFolder(main.get(), FtpHosts.sendNew(main.get(), "PhotoPrism"))
        // Waits up to 60 seconds for two IMG_ files, then 3 more before reading files and log.
        HostDevice.settle(60_000) { server.files.walk().count { it.isFile && it.name.startsWith("IMG_") } >= 2 }
        HostDevice.settle(3_000)
        val sent = server.files.walk().filter { it.isFile }.map { it.name }.toSet()
        // Each PUT line ends with the logged headers; the check below expects rt and mt as whole
        // seconds with ".00", fav=0 and te=- for both uploads.
        val puts = server.requests().filter { it.startsWith("PUT ") }
        println("on the server: $sent; uploads: $puts")
        assertEquals(setOf("IMG_0001.jpg", "IMG_0002.jpg"), sent)
        // each upload carries the recording time in seconds and the favourite flag (the photos are no favourites)
        assertEquals(puts.toString(), 2, puts.count { Regex(" rt=\\d{9,}\\.00 fav=0 mt=\\d{9,}\\.00 te=-$").containsMatchIn(it) })
    }
}
