/*
 * Checks an account over the ApacheDav server's TLS port: the connection screen is filled for
 * HTTPS, Connect is tapped, and the test waits for a stored configuration that keeps the SSL flag
 * and port, then for a PROPFIND on /basic/ that got 207.
 */
package com.elsavo.photosync.webdav

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.webdav.WebDavUser.tap
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E5 over HTTPS (no client certificate): the account is checked against apache2 mod_dav's TLS port (ApacheDav). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebDAVHttpsTest {
    private val server = ApacheDav("https")

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    @Test
    fun e5_accountOverHttpsIsCheckedAndStoredWithSsl() {
        WebDavUser.startApp()
        // The host name matches the server certificate, which is signed by a CA the test JVM
        // trusts.
        val connection = WebDavUser.connectionScreen("localhost", server.httpsPort, ssl = true)
        tap(connection, "Connect")
        // Waits up to 20 seconds for any configuration to become configured.
        HostDevice.settle(20_000) { WebDavUser.configurations().any { it.isConfigured } }
        val config = WebDavUser.configurations().firstOrNull { it.isConfigured }
        // A configuration stored without usessl, or with the HTTP port, fails here.
        assertTrue("stored: $config", config != null && config.usessl && config.port == server.httpsPort)
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("PROPFIND /basic/ 207") })
    }
}
