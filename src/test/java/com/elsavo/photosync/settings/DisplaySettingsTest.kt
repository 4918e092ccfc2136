/*
 * Hides the Holidays album under Settings > Display > Device albums and checks that it leaves the
 * main screen's album drawer while Camera stays. The drawer is read before and after. Settings is
 * closed and the main screen is restarted in between.
 */
package com.elsavo.photosync.settings

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.UserSteps
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** I4: Settings > Display > Device albums: the album the user hides leaves the main screen's album list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DisplaySettingsTest {
    @Test
    fun hiddenAlbumLeavesTheAlbumList() {
        // Two albums, so one stays listed once Holidays is hidden.
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 2, "Holidays" to 1))
        HostDevice.openAlbumDrawer(main.get())
        val before = HostDevice.albumDrawerTexts(main.get())
        println("albums before: $before")
        // Matches by prefix, because drawer entries can carry more text after the album name.
        assertTrue(before.toString(), before.any { it.startsWith("Holidays") })

        UserSteps.tap(main.get().window.decorView, "Settings")
        val settingsController = UserSteps.followStartedActivity(main.get())!!
        val settings = settingsController.get()
        main.pause().stop()
        UserSteps.tapSettingsRow(settings, "Display")
        UserSteps.tapSettingsRow(settings, "Device albums")
        SettingsRows.tap(settings, "Holidays")
        HostDevice.settle(3_000)
        // Printed for diagnosis only. The value read is the stored hidden-albums preference, which
        // defaults to "[]".
        println("hidden albums: " + PhotoSyncPrefs.getStringPreference("pref_key_hidden_albums", "[]"))
        // Pops every settings page before the activity is finished.
        SettingsRows.back(settings, to = 0)
        settings.finish()
        settingsController.pause().stop().destroy()
        main.restart().resume()
        HostDevice.settle(3_000)

        HostDevice.openAlbumDrawer(main.get())
        val after = HostDevice.albumDrawerTexts(main.get())
        println("albums after: $after")
        // Camera must remain, so the list is not simply empty.
        assertFalse(after.toString(), after.any { it.startsWith("Holidays") })
        assertTrue(after.toString(), after.any { it.startsWith("Camera") })
    }
}
