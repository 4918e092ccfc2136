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
 * C15: what the app posts when a transfer ends while it is in the background (the user pressed Home): the "sent"
 * notification after a send to FTP (Apache MINA FtpServer), opening the main screen, and the error alert when the
 * server is gone. [ReceivedNotificationTest] (its
 * own JVM) uses the same steps for the "received" notification.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TransferNotificationsTest {
    private val started get() = NotificationSteps.started

    /** The sending screen that the app opened from [from] shows, and the user goes Home at once where [home]. */
    private fun sendingScreenThenHome(vararg from: Activity, home: Boolean = true) {
        var sending: android.content.Intent? = null
        for (i in 1..50) { sending = from.firstNotNullOfOrNull { shadowOf(it).nextStartedActivity }; if (sending != null) break; HostDevice.settle(100) }
        assertNotNull("the sending screen opens", sending)
        Robolectric.buildActivity(Class.forName(sending!!.component!!.className).asSubclass(Activity::class.java), sending).setup()
        if (home) NotificationSteps.pressHome()
    }

    /**
     * New photos sent through the action menu to FTP, Home while they go: the sent notification. Back in the app, the
     * server gone, all photos sent again: the app's error alert with the connection error.
     */
    @Test
    fun aSendThatEndsInTheBackgroundPostsTheSentNotificationAndAFailedOneTheErrorAlert() {
        val server = FtpHosts.startFtp("c15")
        try {
            NotificationSteps.watchActivities()
            com.elsavo.photosync.Screens.online()
            val main = FtpHosts.start(linkedMapOf("Camera" to 2))
            lateinit var settings: ActivityController<out Activity>
            val connection = FtpHosts.newFtpConfiguration(main.get()) { settings = it }
            FtpHosts.login(connection, server.port, FtpHosts.PASSWORD)
            HostDevice.settle(10_000) { connection.isFinishing }
            NotificationSteps.stop(connection)
            settings.pause().stop().destroy()
            main.get().findViewById<View>(R.id.sync_button).performClick()
            val menu = FtpHosts.follow(main.get())!!.get()
            MainScreenSteps.tap(menu, "New photos and videos (2)")
            MainScreenSteps.tap(menu, "FTP")
            val browser = FtpHosts.answerForResult(main.get()) { (it as FolderBrowserActivity).commandButton!!.performClick() }
            started.filter { it.intent.component == browser.component }.forEach(NotificationSteps::stop)
            sendingScreenThenHome(main.get(), menu)
            val sent = NotificationSteps.posted(NotificationHelper.NOTIFICATION_ID_SENT_CHANNEL)
            assertEquals(NotificationHelper.NOTIFICATION_CHANNEL_SENT, sent.channelId)
            assertTrue(NotificationSteps.body(sent), NotificationSteps.body(sent).startsWith("2 photos transferred to "))

            // back in the app, the server gone, all photos sent again: the connection fails at once, while the app is
            // still in the foreground, so the app shows its error alert instead of the notification
            server.stop()
            main.restart().resume()
            HostDevice.settle(2_000)
            main.get().findViewById<View>(R.id.sync_button).performClick()
            val again = FtpHosts.follow(main.get())!!.get()
            MainScreenSteps.tap(again, "All photos and videos")
            MainScreenSteps.tap(again, "FTP")
            sendingScreenThenHome(main.get(), again, home = false)
            var alert: android.content.Intent? = null
            // screens started earlier (e.g. the sending screen, started for a result) are passed over until the alert comes
            HostDevice.settle(15_000) {
                (shadowOf(main.get()).nextStartedActivityForResult?.intent ?: shadowOf(main.get()).nextStartedActivity)
                    ?.takeIf { it.getStringExtra("tmessage") != null }?.let { alert = it }
                alert != null
            }
            println("alert: ${alert?.extras}")
            assertTrue("${alert?.extras}", alert!!.getStringExtra("tmessage")!!.contains("connect", ignoreCase = true))
        } finally {
            server.stop()
        }
    }
}
