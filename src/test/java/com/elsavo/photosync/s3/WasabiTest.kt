/*
 * Checks that a Wasabi account can be set up and used to send photos, against a local S3 server.
 * The test starts the server, answers Wasabi's host name over HTTPS and starts the region list. It
 * then fills in the Wasabi connection screen and waits until a stored configuration is marked
 * configured. Finally it sends the new photos to the photos folder and compares the object names
 * the server holds.
 */
package com.elsavo.photosync.s3

import android.app.Activity
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.webdav.WebDavUser
import com.elsavo.photosync.webdav.WebDavUser.tap
import com.elsavo.photosync.webdav.WebDavUser.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import s3regions.S3Regions

/**
 * E9 against the local S3 server (s3proxy, LocalS3): Wasabi's fixed host s3.eu-central-1.wasabisys.com is pointed at
 * this machine by the test JVM's hosts file and answered over HTTPS on port 443, handed on to s3proxy.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WasabiTest {
    /**
     * Started and stopped around each test, so every test gets a fresh server under its own name.
     */
    private val server = LocalS3("wasabi")
    private lateinit var main: Activity

    @Before fun start() { server.start(); server.serveHttpsAs("s3.eu-central-1.wasabisys.com"); S3Regions.start() }
    @After fun stop() { server.stop() }

    /**
     * Empty when no service is named "wasabi", so the waits below simply run out instead of
     * throwing.
     */
    private fun configurations(): List<ServiceConfiguration> =
        AppPreferences.serviceWithName("wasabi")?.let { AppPreferences.configurationsForService(it) } ?: emptyList()

    @Test
    fun e9_connectToTheRegionsHostAndSendTwoPhotos() {
        // The folder has to exist before sending, because the folder browser must list "photos"
        // for sendNewTo to tap it.
        java.io.File(server.data, "photos").mkdirs()
        BillingHost.own(BillingHost.PREMIUM)
        com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()
        main = WebDavUser.startApp()
        val settings = WebDavUser.openSettings()
        SendSteps.addConfiguration(settings, "Wasabi")
        var connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        println("Wasabi screen: " + HostDevice.visibleTexts(connection.window.decorView).map { it.second })
        // If the key field has not appeared within 3 seconds, the next started SettingsActivity is
        // taken as the connection screen instead.
        if (runCatching { WebDavUser.find(connection, "Access Key ID", 3_000) }.isFailure)
            connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Access Key ID", server.accessKey)
        type(connection, "Secret access key", server.secretKey)
        tap(connection, "Region")
        tap(connection, "EU Central 1 (Amsterdam)")
        org.robolectric.Shadows.shadowOf(connection).clickMenuItem(android.R.id.home) // the toolbar's Up button
        HostDevice.settle(1_000)
        tap(connection, "Connect")
        // Waits up to 20 seconds for any Wasabi configuration to become configured, which needs
        // the login against the local server to succeed.
        HostDevice.settle(20_000) { configurations().any { it.isConfigured } }
        // The configured entry stores the access key as its username.
        assertEquals(server.accessKey, configurations().first { it.isConfigured }.username)

        com.elsavo.photosync.Screens.online()
        SendSteps.sendNewTo(main, "Wasabi", "photos")
        // Waits up to 60 seconds for at least two objects under photos.
        HostDevice.settle(60_000) { server.objects("photos").size >= 2 }
        println("objects: " + server.objects("photos"))
        // Only the part after the last '/' of each key is compared, sorted, so exactly the two new
        // photos must arrive whatever their key prefix or upload order.
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), server.objects("photos").keys.map { it.substringAfterLast('/') }.sorted())
    }
}
