package com.elsavo.photosync.webdav

import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.elsavo.photosync.webdav.WebDavUser.type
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

    private fun configurations(): List<ServiceConfiguration> =
        AppPreferences.serviceWithName("WebDAV")?.let { AppPreferences.configurationsForService(it) } ?: emptyList()

    @Test
    fun e5_accountOverHttpsIsCheckedAndStoredWithSsl() {
        WebDavUser.startApp()
        BillingHost.installAddOn("com.elsavo.photosync.nas")
        val settings = WebDavUser.openSettings()
        tap(settings, "Configure")
        tap(settings, "WebDAV")
        tap(settings, "Add new configuration")
        val connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Server", "localhost")
        WebDavUser.toggle(connection, "Use SSL")
        type(connection, "Port", server.httpsPort.toString())
        type(connection, "Login", "alice")
        type(connection, "Password", "secret1")
        type(connection, "Directory", "basic")
        tap(connection, "Connect")
        HostDevice.settle(20_000) { configurations().any { it.isConfigured } }
        val config = configurations().firstOrNull { it.isConfigured }
        assertTrue("stored: $config", config != null && config.usessl && config.port == server.httpsPort)
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("PROPFIND /basic/ 207") })
    }
}
