package com.elsavo.photosync.webdav

import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.elsavo.photosync.webdav.WebDavUser.type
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

    private fun configurations(): List<ServiceConfiguration> =
        AppPreferences.serviceWithName("PhotoPrism")?.let { AppPreferences.configurationsForService(it) } ?: emptyList()

    @Test
    fun e7_photoPrismAccountTypedInIsCheckedOverWebDAVAndStored() {
        WebDavUser.startApp()
        BillingHost.installAddOn("com.elsavo.photosync.nas")
        val settings = WebDavUser.openSettings()
        tap(settings, "Configure")
        tap(settings, "PhotoPrism")
        tap(settings, "Add new configuration")
        val connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Server", "127.0.0.1")
        type(connection, "Port", server.httpPort.toString())
        type(connection, "Login", "alice")
        type(connection, "Password", "secret1")
        type(connection, "Directory", "basic")
        tap(connection, "Connect")
        HostDevice.settle(20_000) { configurations().any { it.isConfigured } }
        val config = configurations().first { it.isConfigured }
        assertEquals("127.0.0.1", config.server)
        assertEquals(server.httpPort, config.port)
        assertEquals("alice", config.username)
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("PROPFIND /basic/ 207") })
    }
}
