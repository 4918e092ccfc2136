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

    @Test
    @Ignore("stops in the folder browser: NaCl.sodium() needs the sodiumjni native library, not built here yet")
    fun c2_c13_twoPhotosSentFromTheActionMenuIntoTheChosenFolder() {
        tap(connectionScreen("127.0.0.1", server.httpPort, "alice", "secret1", "basic"), "Connect")
        awaitConfigured()
        // C2: main screen -> send button -> action menu -> all photos -> WebDAV
        Screens.online()
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.activities.ActionMenu"))
        MainScreenSteps.tap(menu, "All photos and videos")
        MainScreenSteps.tap(menu, "WebDAV")
        // C13: no target folder yet, so the app asks for one first; the user takes the server's folder
        val browserIntent = WebDavUser.awaitStarted("com.elsavo.photosync.activities.FolderBrowserActivity")
        val browser = WebDavUser.show(browserIntent) as FolderBrowserActivity
        HostDevice.settle(3_000)
        println("folder browser: " + Screens.texts(browser))
        browser.commandButton!!.performClick()
        HostDevice.settle(1_000)
        shadowOf(main).receiveResult(browserIntent, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)
        val hud = WebDavUser.awaitStarted("com.elsavo.photosync.activities.HUDSending")
        WebDavUser.show(hud)
        HostDevice.settle(60_000) { server.files.walk().count { it.isFile && it.name.endsWith(".jpg") } >= 2 }
        val sent = server.files.walk().filter { it.isFile }.map { it.relativeTo(server.files).path }.toList()
        println("on the server: $sent; requests: ${server.requests()}")
        assertEquals(sent.toString(), setOf("IMG_0001.jpg", "IMG_0002.jpg"), sent.map { File(it).name }.toSet())
        assertTrue(server.requests().any { it.startsWith("PROPPATCH ") })
    }
}
