package com.elsavo.photosync.autotransfer

import android.app.NotificationManager
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.MediaStoreObserverService
import com.elsavo.photosync.data.AutotransferLog
import com.elsavo.photosync.data.ObjectBox
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * D3/D2 and C15: with auto-transfer of new photos on, the observer service runs with its foreground notification; a
 * photo taken (added to the media provider) is seen, logged as a trigger, and queued with the files since the start
 * date; the auto-transfer notification tells it; both notifications open the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferNewPhotoTest {
    @Test
    fun newPhotoInTheProviderTriggersTheAutoTransfer() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        AutoTransferSetup.configure("autotransfer_type_photos")
        val app = RuntimeEnvironment.getApplication()
        // the system starts the observer service that the app asked for
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == MediaStoreObserverService::class.java.name }
        Robolectric.buildService(MediaStoreObserverService::class.java, intent).create().startCommand(0, 1)
        HostDevice.settle(1_000)

        HostDevice.addPhotos(linkedMapOf("New" to 1))
        // the app waits 10 s for more media before it looks for files to transfer
        HostDevice.settle(45_000) {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any { it.channelId != "background" }
        }
        HostDevice.settle(3_000)
        val log = ObjectBox.boxStore.boxFor(AutotransferLog::class.java).all.map { it.message }
        println("auto-transfer log: $log")
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            it.channelId + ": " + it.extras.getCharSequence("android.title") + " / " + it.extras.getCharSequence("android.text")
        }
        println("notifications: $notes")
        val opens = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            it.channelId to shadowOf(it.contentIntent).savedIntents.last().component?.className
        }
        println("notifications open: $opens")
        assertTrue(opens.toString(), opens.contains("background" to com.elsavo.photosync.activities.PhotoSyncMainActivity::class.java.name))
        val queue = ObjectBox.boxStore.boxFor(com.elsavo.photosync.data.AutotransferQueue::class.java).all
        println("queue: " + queue.map { it.toString() })
        assertTrue(log.toString(), log.contains("Media content change trigger"))
        assertTrue(queue.toString(), queue.any { it.filename.endsWith("DCIM/New/IMG_0001.jpg") })
        assertTrue(notes.toString(), notes.contains("autotransfer-channel: PhotoSync / Autotransfer started for new files: ${queue.size} files"))
        assertTrue(opens.toString(), opens.contains("autotransfer-channel" to com.elsavo.photosync.activities.PhotoSyncMainActivity::class.java.name))
    }
}
