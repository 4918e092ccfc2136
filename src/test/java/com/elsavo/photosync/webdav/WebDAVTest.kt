package com.elsavo.photosync.webdav

import android.app.Activity
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.mainscreen.MainScreenSteps
import android.view.View
import java.io.File
import com.elsavo.photosync.activities.FolderBrowserActivity
import org.robolectric.Shadows.shadowOf
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.elsavo.photosync.webdav.WebDavUser.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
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

    /** Settings -> Configure -> WebDAV -> Add new configuration: the connection screen, filled in. */
    private lateinit var main: Activity

    private fun connectionScreen(host: String, port: Int, user: String, password: String, directory: String, ssl: Boolean = false): Activity {
        main = WebDavUser.startApp()
        BillingHost.installAddOn("com.elsavo.photosync.nas")
        val settings = WebDavUser.openSettings()
        tap(settings, "Configure")
        tap(settings, "WebDAV")
        tap(settings, "Add new configuration")
        val connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Server", host)
        if (ssl) WebDavUser.toggle(connection, "Use SSL")
        type(connection, "Port", port.toString())
        type(connection, "Login", user)
        type(connection, "Password", password)
        type(connection, "Directory", directory)
        return connection
    }

    private fun configurations(): List<ServiceConfiguration> =
        AppPreferences.serviceWithName("WebDAV")?.let { AppPreferences.configurationsForService(it) } ?: emptyList()

    private fun awaitConfigured(): ServiceConfiguration {
        HostDevice.settle(20_000) { configurations().any { it.isConfigured } }
        return configurations().first { it.isConfigured }
    }

    @Test
    fun e5_accountTypedInOnTheConnectionScreenIsCheckedAndStored() {
        val connection = connectionScreen("127.0.0.1", server.httpPort, "alice", "secret1", "basic")
        tap(connection, "Connect")
        val config = awaitConfigured()
        assertEquals("127.0.0.1", config.server)
        assertEquals(server.httpPort, config.port)
        assertEquals("alice", config.username)
        assertTrue(server.requests().toString(), server.requests().any { it.startsWith("PROPFIND /basic/ 207") })
    }
}
