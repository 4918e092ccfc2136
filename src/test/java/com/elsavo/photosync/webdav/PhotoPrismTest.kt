package com.elsavo.photosync.webdav

import com.elsavo.photosync.webdav.WebDavUser.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E7 PhotoPrism, its WebDAV part: the account typed in and checked against apache2 mod_dav (ApacheDav). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhotoPrismTest {
    private val server = ApacheDav("photoprism")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun e7_photoPrismAccountTypedInIsCheckedOverWebDAVAndStored() {
        WebDavUser.startApp()
        val connection = WebDavUser.connectionScreen("127.0.0.1", server.httpPort, password = "wrong", service = "PhotoPrism")
        tap(connection, "Connect")
        // a wrong password: the server's refusal in the app's alert, dismissed; Connect is there again for the right one
        val refused = com.elsavo.photosync.ftp.FtpHosts.answerAlert(connection, "Cancel").getStringExtra("tmessage")
        assertTrue(refused, refused!!.contains("401"))
        WebDavUser.type(connection, "Password", "secret1")
        tap(connection, "Connect")
        val config = WebDavUser.awaitConfigured("PhotoPrism")
        assertEquals("127.0.0.1", config.server)
        assertEquals(server.httpPort, config.port)
        assertEquals("alice", config.username)
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("PROPFIND /basic/ 207") })
    }
}
