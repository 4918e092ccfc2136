/*
 * Checks that a WebDAV account typed into the connection screen is tested against the local Apache
 * server and then stored. The server starts before the test and stops after it. The test fills in
 * the screen through WebDavUser and taps Connect. It then waits for a configured account and
 * checks the stored fields, the server's request log and that the screen closes.
 */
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

/** E5 and its C jobs against Debian's apache2 with mod_dav (ApacheDav), driven through the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDAVTest {
    private val server = ApacheDav("webdav")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun e5_accountTypedInOnTheConnectionScreenIsCheckedAndStored() {
        WebDavUser.startApp()
        val connection = WebDavUser.connectionScreen("127.0.0.1", server.httpPort)
        tap(connection, "Connect")
        val config = WebDavUser.awaitConfigured()
        assertEquals("127.0.0.1", config.server)
        assertEquals(server.httpPort, config.port)
        assertEquals("alice", config.username)
        // A PROPFIND on /basic/ answered 207 shows the connect really reached the share with these
        // credentials. On failure the whole request log is printed.
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("PROPFIND /basic/ 207") })
        // the stored account closes the connection screen
        com.elsavo.photosync.HostDevice.settle(10_000) { connection.isFinishing }
        assertTrue("the connection screen closed", connection.isFinishing)
    }
}
