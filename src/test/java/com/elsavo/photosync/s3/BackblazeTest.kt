package com.elsavo.photosync.s3

import android.app.Activity
import android.view.View
import backblaze.B2Server
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.elsavo.photosync.webdav.WebDavUser.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E10 against the B2 native API stand-in (stubs/backblaze), api.backblazeb2.com pointed at this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BackblazeTest {
    private val server = B2Server("0051key", "K005secret")
    private lateinit var main: Activity

    @Before fun start() { server.start() }

    private fun configurations(): List<ServiceConfiguration> =
        AppPreferences.serviceWithName("backblaze")?.let { AppPreferences.configurationsForService(it) } ?: emptyList()

    private fun connectionScreen(key: String, directory: String): Activity {
        BillingHost.own(BillingHost.PREMIUM)
        main = WebDavUser.startApp()
        val settings = WebDavUser.openSettings()
        SendSteps.addConfiguration(settings, "Backblaze B2")
        var connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        println("B2 screen: " + HostDevice.visibleTexts(connection.window.decorView).map { it.second })
        if (runCatching { WebDavUser.find(connection, "Application key ID", 3_000) }.isFailure)
            connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Application key ID", server.keyId)
        type(connection, "Application key", key)
        type(connection, "Directory", directory)
        return connection
    }

    @Test
    fun e10_aWrongKeyGetsTheAppsErrorThenTheKeyConnects() {
        server.buckets["b-photos"] = "photos"
        val connection = connectionScreen("not-the-key", "photos")
        tap(connection, "Connect")
        val message = WebDavUser.alertMessage()
        println("wrong key: $message")
        assertEquals("unauthorized", message)
        assertTrue(configurations().none { it.isConfigured })

        type(connection, "Application key", server.key)
        tap(connection, "Connect")
        HostDevice.settle(20_000) { configurations().any { it.isConfigured } }
        assertEquals(server.keyId, configurations().first { it.isConfigured }.username)

    }
}
