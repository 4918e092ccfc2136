package com.elsavo.photosync.autotransfer

import android.app.NotificationManager
import android.content.Intent
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.BroadcastMonitoringService
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.data.AutotransferLog
import com.elsavo.photosync.data.AutotransferQueue
import com.elsavo.photosync.data.ObjectBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D5: with auto-transfer on charging, the system's power-connected broadcast starts it with the files to send. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferChargingTest {
    @Test
    fun pluggingInTheChargerStartsTheAutoTransfer() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        AutoTransferSetup.configure("autotransfer_type_charging")
        val app = RuntimeEnvironment.getApplication()
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        println("services started: " + started.map { it.component?.className })
        // the system starts the monitoring service that the app asked for
        Robolectric.buildService(BroadcastMonitoringService::class.java,
            started.first { it.component?.className == BroadcastMonitoringService::class.java.name }).create().startCommand(0, 1)
        HostDevice.settle(1_000)

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        HostDevice.settle(20_000) { notifications.allNotifications.any { it.channelId == "autotransfer-channel" } }
        val log = ObjectBox.boxStore.boxFor(AutotransferLog::class.java).all.map { it.message }
        val queue = ObjectBox.boxStore.boxFor(AutotransferQueue::class.java).all.map { it.filename.substringAfter("DCIM/") }
        val notes = notifications.allNotifications.map { it.channelId + ": " + it.extras.getCharSequence("android.text") }
        println("auto-transfer log: $log\nqueue: $queue\nnotifications: $notes")
        assertTrue(log.toString(), log.contains("Power connection trigger"))
        assertEquals(setOf("Camera/IMG_0001.jpg", "Camera/IMG_0002.jpg", "Camera/IMG_0003.jpg", "Holidays/IMG_0101.jpg",
            "Holidays/IMG_0102.jpg"), queue.toSet())
        // the "added" notification is replaced by the "started while charging" one once the transfer starts
        assertTrue(notes.toString(), notes.any { it == "autotransfer-channel: Autotransfer: 5 files added" ||
            it == "autotransfer-channel: Autotransfer started while charging: 5 files" })
    }
}
