/*
 * Drives the app's Amazon S3 setup against a LocalS3 server. connectionScreen fills the connection
 * form through WebDavUser. The test connects first with a wrong secret and then with the right
 * one, and awaitConfigured polls AppPreferences until the saved configuration is marked
 * configured. It then sends new photos and reads the result straight from the server's filesystem
 * blobstore. connectionScreen must run before main is read.
 */
package com.elsavo.photosync.s3

import android.app.Activity
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.webdav.WebDavUser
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
import s3regions.S3Regions

/** E8 and its C jobs against a real local S3 server (s3proxy, LocalS3), reached through the app's API URL setting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AmazonS3Test {
    /**
     * The port is taken when the object is built, so url is fixed before start writes it into the
     * server's configuration.
     */
    private val server = LocalS3("amazons3", virtualHost = true)
    /**
     * Set by connectionScreen; reading it earlier throws.
     */
    private lateinit var main: Activity

    @Before fun start() { server.start(); S3Regions.start() }
    @After fun stop() { server.stop() }

    /** Premium owner; Settings -> Configure -> Amazon S3 -> Add new configuration: the connection screen, filled in. */
    private fun connectionScreen(secret: String, directory: String): Activity {
        BillingHost.own(BillingHost.PREMIUM)
        com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()
        main = WebDavUser.startApp()
        val settings = WebDavUser.openSettings()
        SendSteps.addConfiguration(settings, "Amazon S3")
        var connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        println("S3 screen: " + HostDevice.visibleTexts(connection.window.decorView).map { it.second })
        // The connection form may not be the first settings screen started. If its Access Key ID
        // field is not found within 3 seconds, the next started settings screen is taken instead.
        if (runCatching { WebDavUser.find(connection, "Access Key ID", 3_000) }.isFailure)
            connection = WebDavUser.show(WebDavUser.awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        println("S3 connection: " + HostDevice.visibleTexts(connection.window.decorView).map { it.second })
        type(connection, "Access Key ID", server.accessKey)
        type(connection, "Secret access key", secret)
        tap(connection, "Region")
        // Picked on the region list; the test later expects it stored as us-east-1.
        tap(connection, "US East (N. Virginia)")
        org.robolectric.Shadows.shadowOf(connection).clickMenuItem(android.R.id.home) // the toolbar's Up button
        HostDevice.settle(1_000)
        // An empty directory skips the field altogether.
        if (directory.isNotEmpty()) type(connection, "Directory", directory)
        type(connection, "API URL (optional)", server.url)
        return connection
    }

    private fun configurations(): List<ServiceConfiguration> =
        AppPreferences.serviceWithName("amazons3")?.let { AppPreferences.configurationsForService(it) } ?: emptyList()

    private fun awaitConfigured(): ServiceConfiguration {
        // Waits at most 20 seconds; if none is configured by then, first throws
        // NoSuchElementException.
        HostDevice.settle(20_000) { configurations().any { it.isConfigured } }
        return configurations().first { it.isConfigured }
    }

    @Test
    fun e8_aWrongSecretGetsTheAppsErrorThenKeysRegionAndApiUrlConnectAndTwoPhotosGoToABucketMadeInTheBrowser() {
        // A bucket made on disk before the run; it must appear beside holidays in the sorted
        // bucket list.
        java.io.File(server.data, "photos").mkdirs()
        val connection = connectionScreen("not-the-secret", "")
        tap(connection, "Connect")
        val message = WebDavUser.alertMessage()
        println("wrong secret: $message")
        assertTrue(message, message.isNotEmpty())
        assertTrue(configurations().none { it.isConfigured })

        type(connection, "Secret access key", server.secretKey)
        tap(connection, "Connect")
        val config = awaitConfigured()
        assertEquals(server.accessKey, config.username)
        assertEquals("us-east-1", PhotoSyncPrefs.getStringPreference(config, "region"))
        assertEquals(server.url, PhotoSyncPrefs.getStringPreference(config, "optional_api_url"))

        com.elsavo.photosync.Screens.online()
        // the target: a new bucket made in the folder browser (at the top, with no directory set, Add makes a bucket)
        SendSteps.sendNewTo(main, "Amazon S3", "holidays", create = true)
        // Keys are relative paths under the bucket folder, so a sent photo counts wherever it
        // lands inside it.
        HostDevice.settle(60_000) { server.objects("holidays").size >= 2 }
        println("buckets: " + server.buckets() + ", objects: " + server.objects("holidays") + "\n" + server.log().takeLast(3000))
        assertEquals(listOf("holidays", "photos"), server.buckets())
        // Only the last path segment is compared and the list is sorted, so folder prefixes and
        // upload order don't matter. For example, a/IMG_0002.jpg becomes IMG_0002.jpg.
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg"), server.objects("holidays").keys.map { it.substringAfterLast('/') }.sorted())
    }
}
