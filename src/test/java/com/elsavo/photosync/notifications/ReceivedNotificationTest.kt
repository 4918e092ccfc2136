/*
 * Checks that photos pushed over HTTP into the app's web server while every app screen is stopped
 * lead to the received notification. The activity watcher is registered first so that pressHome
 * can stop the screens the launch starts. Two album photos are then copied out and pushed by a
 * CompanionServer to the server's port. NotificationSteps.posted waits for the notification with
 * the received id and also checks that it opens the main activity.
 */
package com.elsavo.photosync.notifications

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.NotificationHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.webserver.HostMediaScannerShadow
import com.elsavo.photosync.webserver.HostNsdManagerShadow
import com.elsavo.photosync.webserver.WebServerTest
import companion.CompanionServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/**
 * C15: the "received" notification: a computer (the companion stand-in) pushes two photos into the app's web server
 * while the app is in the background (the user pressed Home); the notification opens the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostNsdManagerShadow::class, HostMediaScannerShadow::class])
class ReceivedNotificationTest {

    /**
     * Runs after the test even when an assertion fails, so the web server started by startApp is
     * always stopped.
     */
    @After
    fun stopServer() = PhotoSyncApp.stopWebServer()

    @Test
    fun photosPushedByAComputerInTheBackgroundPostTheReceivedNotification() {
        // Must come before startApp: the lifecycle callbacks only record activities started after
        // registration, so pressHome would otherwise find an empty set and stop nothing.
        NotificationSteps.watchActivities()
        WebServerTest.startApp(WebServerTest.freePort())
        // Stops every recorded screen, so the push below arrives while no app screen is started.
        NotificationSteps.pressHome()
        val sent = listOf(File("target/notifications-test/send-a.jpg"), File("target/notifications-test/send-b.jpg"))
        // listFiles()!! throws if the Holidays album is absent. Sorting makes the same two photos
        // get picked on every run, and overwrite lets a rerun replace the files left in target.
        File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "Holidays").listFiles()!!.sorted().take(2)
            .forEachIndexed { i, f -> sent[i].parentFile!!.mkdirs(); f.copyTo(sent[i], overwrite = true) }
        // The second argument is the computer's name, which must match the end of the body
        // expected at the last assertion.
        val companion = CompanionServer(File("target/notifications-test/companion"), "Office Mac")
        try {
            // The list must be exactly four 200 statuses, so any other status or count fails here.
            assertEquals(listOf(200, 200, 200, 200), companion.push("http://127.0.0.1:${WebServerTest.serverPort()}", sent, "From Office"))
        } finally { companion.stop() }
        // Waits up to 30 seconds for this id, and on failure lists the bodies of all posted
        // notifications.
        val received = NotificationSteps.posted(NotificationHelper.NOTIFICATION_ID_RECEIVED_CHANNEL)
        assertEquals(NotificationHelper.NOTIFICATION_CHANNEL_RECEIVED, received.channelId)
        // "2" matches the two files in sent.
        assertEquals("2 photos received from Office Mac", NotificationSteps.body(received))
    }
}
