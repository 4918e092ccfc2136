/*
 * Holds three test classes. The charging test sets the charging auto-transfer to a local FTP
 * server and starts the monitoring service by hand. It then sends the power-connected broadcast
 * and checks the log, the queue and the notification. Finally it answers the main screen's
 * question and waits until the five photos reach the server unchanged. AlertCountdownTest runs
 * both alert screens with a 3-second timer and checks their count and their timer result.
 * AlertDialogActivityStartsTest checks that the app's alertDialog call starts AlertDialogActivity
 * and that the manifest resolves it.
 */
package com.elsavo.photosync.autotransfer

import android.app.NotificationManager
import android.content.Intent
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.BroadcastMonitoringService
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.data.AutotransferLog
import com.elsavo.photosync.data.AutotransferQueue
import com.elsavo.photosync.data.ObjectBox
import android.os.Environment
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.elsavo.photosync.Screens
import com.elsavo.photosync.activities.AlertDialogActivity
import com.elsavo.photosync.activities.HUDAlertDialog
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.webdav.WebDavUser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * D5: with auto-transfer on charging, the system's power-connected broadcast starts it with the files to send; they go
 * to the admin's FTP target (the local FtpServer) once the user says yes to the main screen's question.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferChargingTest {
    @Test
    fun pluggingInTheChargerStartsTheAutoTransfer() {
        // The server is started outside the try, and the finally block stops it even when an
        // assertion throws.
        val server = FtpHosts.startFtp("autotransfer-charging")
        try {
            File(server.root, "photos").mkdirs()
            pluggingInTheChargerSends(server)
        } finally {
            server.stop()
        }
    }

    /**
     * Needs a running server: its port and root are read for the target settings and for the final
     * checks.
     */
    private fun pluggingInTheChargerSends(server: FtpHosts.Ftp) {
        // FTP is a NAS target: the user owns the NAS add-on too
        BillingHost.own(BillingHost.AUTOTRANSFER, BillingHost.NAS)
        // the admin's FTP target is the local server
        AutoTransferSetup.configure("autotransfer_type_charging") {
            // The service_1 keys point the target at the loopback address on the server's own
            // port, using the credentials of FtpHosts.
            putString("service_1_server", "127.0.0.1")
            putInt("service_1_port", server.port)
            putString("service_1_login", FtpHosts.USER)
            putString("service_1_password", FtpHosts.PASSWORD)
        }
        val app = RuntimeEnvironment.getApplication()
        // Drains every recorded service start into a list; first() then throws if the monitoring
        // service was never asked for.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        println("services started: " + started.map { it.component?.className })
        // the system starts the monitoring service that the app asked for
        Robolectric.buildService(BroadcastMonitoringService::class.java,
            started.first { it.component?.className == BroadcastMonitoringService::class.java.name }).create().startCommand(0, 1)
        // Lets the service's start-up work run before the charger broadcast arrives.
        HostDevice.settle(1_000)

        // Sent without a package, as the system sends it; the monitoring service started above is
        // the one expected to react.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The condition is the first notification on autotransfer-channel, which only appears once
        // the trigger has queued files.
        HostDevice.settle(20_000) { notifications.allNotifications.any { it.channelId == "autotransfer-channel" } }
        val log = ObjectBox.boxStore.boxFor(AutotransferLog::class.java).all.map { it.message }
        // Cuts each path after DCIM/, e.g. a path ending in DCIM/Camera/IMG_0001.jpg becomes
        // Camera/IMG_0001.jpg, so the check does not depend on the storage root.
        val queue = ObjectBox.boxStore.boxFor(AutotransferQueue::class.java).all.map { it.filename.substringAfter("DCIM/") }
        val notes = notifications.allNotifications.map { it.channelId + ": " + it.extras.getCharSequence("android.text") }
        println("auto-transfer log: $log\nqueue: $queue\nnotifications: $notes")
        assertTrue(log.toString(), log.contains("Power connection trigger"))
        // Five files: three in Camera and two in Holidays, the same as the DCIM content compared
        // at the end.
        assertEquals(setOf("Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg", "Camera/IMG_0003.jpg", "Holidays/IMG_0101.jpg",
            "Holidays/IMG_0102.jpg"), queue.toSet())
        // the "added" notification is replaced by the "started while charging" one once the transfer starts
        assertTrue(notes.toString(), notes.any { it == "autotransfer-channel: Autotransfer: 5 files added" ||
            it == "autotransfer-channel: Autotransfer started while charging: 5 files" })

        // the app is in the foreground: the main screen asks "Starting autotransfer" (its timer would say yes), the
        // user taps OK, the sending screen sends the queued photos to the target
        val stages = ActivityLifecycleMonitorRegistry.getInstance()
        // Searches every lifecycle stage, because the main activity may be paused behind the
        // dialog; first() throws if it is not alive.
        val main = Stage.values().flatMap { stages.getActivitiesInStage(it) }.first { it.javaClass == PhotoSyncMainActivity::class.java }
        val question = WebDavUser.awaitStarted(HUDAlertDialog::class.java.name)
        val dialog = WebDavUser.show(question)
        println("question: ${Screens.texts(dialog)}")
        assertTrue(Screens.texts(dialog).toString(), Screens.texts(dialog).any { it.contains("Starting autotransfer", ignoreCase = true) })
        FtpHosts.tap(dialog, "OK")
        // Hands the dialog's result code and intent back to the main activity by hand, because
        // Robolectric does not deliver a started activity's result on its own.
        shadowOf(main).receiveResult(question, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        HostDevice.settle(1_000)
        WebDavUser.show(WebDavUser.awaitStarted(HUDSending::class.java.name))
        // Counts only non-empty IMG_ files, so a file that has been created but not yet written
        // does not end the wait.
        HostDevice.settle(60_000) { server.root.walk().count { it.isFile && it.name.startsWith("IMG_") && it.length() > 0 } >= 5 }
        // Extra time so the last upload can finish before the bytes are compared.
        HostDevice.settle(2_000)
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val sent = server.root.walk().filter { it.isFile && it.name.startsWith("IMG_") }.toList()
        println("on the server: $sent; server was sent: ${server.lines}")
        assertEquals(setOf("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg", "IMG_0101.jpg", "IMG_0102.jpg"), sent.map { it.name }.toSet())
        for (file in sent) {
            // The album comes from the name: IMG_0102.jpg starts with IMG_01 and maps to Holidays,
            // while IMG_0003.jpg maps to Camera.
            val album = if (file.name.startsWith("IMG_01")) "Holidays" else "Camera"
            // Each uploaded file must match its DCIM source byte for byte.
            assertArrayEquals(file.name, File(File(dcim, album), file.name).readBytes(), file.readBytes())
        }
    }
}

/**
 * The countdown of the app's alerts (the "Starting autotransfer" question above counts down 10 s): an alert given
 * 3 seconds counts 3, 2, 1 and closes with its timer's result after them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AlertCountdownTest {
    @Test
    fun threeSecondsCountDownAndClose() {
        // The message carries %d, which the test later reads back as the remaining seconds; the
        // timer is 3 s.
        val intent = Intent(RuntimeEnvironment.getApplication(), HUDAlertDialog::class.java)
            .putExtra(HUDAlertDialog.TEXT_TITLE, "Starting autotransfer").putExtra(HUDAlertDialog.TEXT_MESSAGE, "Starts in %d s")
            .putExtra(HUDAlertDialog.TEXT_POSITIVE_BUTTON, "OK").putExtra(HUDAlertDialog.INT_TIMER_IN_SECONDS, 3)
        // HUDAlertDialog closes with its own RESULT_TIMER constant when the time runs out.
        countsDownAndCloses(Robolectric.buildActivity(HUDAlertDialog::class.java, intent).setup().get(), HUDAlertDialog.RESULT_TIMER)
    }

    @Test
    fun threeSecondsCountDownAndCloseTheOlderAlert() {
        // The older alert takes its timer result as an extra, so 42 is passed in and expected
        // back.
        val intent = Intent(RuntimeEnvironment.getApplication(), AlertDialogActivity::class.java)
            .putExtra(AlertDialogActivity.TEXT_TITLE, "Starting autotransfer").putExtra(AlertDialogActivity.TEXT_MESSAGE, "Starts in %d s")
            .putExtra(AlertDialogActivity.TEXT_POSITIVE_BUTTON, "OK").putExtra(AlertDialogActivity.INT_TIMER_IN_SECONDS, 3)
            .putExtra(AlertDialogActivity.INT_TIMER_RESULT, 42)
        countsDownAndCloses(Robolectric.buildActivity(AlertDialogActivity::class.java, intent).setup().get(), 42)
    }

    /**
     * Shared check for both alerts: part way through the alert is still open, and after the full
     * time it has finished with the given result.
     */
    private fun countsDownAndCloses(alert: android.app.Activity, result: Int) {
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // After 1.1 s, one tick has passed and possibly a second, so the shown count may be 2 or
        // 1.
        looper.idleFor(java.time.Duration.ofMillis(1_100))
        println("after 1 s: ${Screens.texts(alert)}")
        // Takes the number from the first text that fully matches the message pattern; it is null
        // if no text matches, which fails the assertion.
        val shown = Screens.texts(alert).firstNotNullOfOrNull { Regex("Starts in (\\d+) s").matchEntire(it) }?.groupValues?.get(1)
        assertTrue(Screens.texts(alert).toString(), shown == "2" || shown == "1")
        assertFalse(alert.isFinishing)
        // Adds 2.4 s for 3.5 s in all, past the 3-second timer.
        looper.idleFor(java.time.Duration.ofMillis(2_400))
        println("after 3.5 s: ${Screens.texts(alert)}")
        assertTrue(alert.isFinishing)
        assertEquals(result, shadowOf(alert).resultCode)
    }
}

/** The older alert, which error messages such as a failed album creation open, is a screen that the system can start. */
@RunWith(RobolectricTestRunner::class)
class AlertDialogActivityStartsTest {
    @Test
    fun theErrorAlertResolves() {
        // A bare activity serves only as the caller whose next started activity is read.
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        com.elsavo.photosync.PhotoSyncApp.getApp().alertDialog(activity, "Error", "Cannot create the album", "OK", 0, null, 0, 2)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AlertDialogActivity::class.java.name, started.component?.className)
        // A non-empty query means the manifest declares AlertDialogActivity, so the system can
        // start the intent.
        assertTrue(activity.packageManager.queryIntentActivities(started, 0).isNotEmpty())
    }
}
