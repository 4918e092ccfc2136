/*
 * Launches the app with one photo, grants every permission prompt it raises, then reads the
 * channels registered with the notification manager and compares their ids and names with six
 * expected ones.
 */
package com.elsavo.photosync.notifications

import android.app.NotificationManager
import com.elsavo.photosync.HostDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** C15: after the app's start, its notification channels are in the system's notification settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotificationChannelsTest {
    @Test
    fun startCreatesTheNotificationChannelsWithTheirNames() {
        HostDevice.addPhotos(linkedMapOf("Camera" to 1))
        val main = HostDevice.launch()
        HostDevice.settle(2_000)
        // Keeps granting while prompts appear, settling after each so the next one can show.
        while (HostDevice.answerPermissionPrompt(main, grant = true) != null) HostDevice.settle(1_000)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Channel names are CharSequence, so toString makes them comparable with the expected
        // strings.
        val channels = manager.notificationChannels.associate { it.id to it.name.toString() }
        println("channels: $channels")
        assertEquals(mapOf("background" to "Background activity", "default" to "General", "sent-objects" to "Sent files",
            "received-objects" to "Received files", "autotransfer-channel" to "Autotransfer", "sku-info" to "PhotoSync"), channels)
    }
}
