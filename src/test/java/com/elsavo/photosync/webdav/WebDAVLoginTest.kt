/*
 * Types a wrong password for the Digest user against the /digest alias, taps Connect, and expects
 * the alert to mention 401 while no configuration is marked configured.
 */
package com.elsavo.photosync.webdav

import com.elsavo.photosync.webdav.WebDavUser.tap
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E5's error path: a wrong password (Digest auth) against Debian's apache2 with mod_dav (ApacheDav), driven through the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDAVLoginTest {
    private val server = ApacheDav("login")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun e5_wrongPasswordOverDigestAuthGetsTheServersRefusalAndNothingIsStored() {
        WebDavUser.startApp()
        // The "digest" argument targets the Digest-protected alias rather than /basic.
        val connection = WebDavUser.connectionScreen("127.0.0.1", server.httpPort, "bob", "wrong", "digest")
        tap(connection, "Connect")
        val refused = WebDavUser.alertMessage()
        assertTrue(refused, refused.contains("401"))
        // The refused login must leave every configuration unconfigured.
        assertTrue(WebDavUser.configurations().none { it.isConfigured })
    }
}
