/*
 * Stores two shortcut records, starts the app, and checks that the launcher's dynamic shortcuts
 * are published as quick transfer, then receive. It then closes that screen and starts a fresh
 * main activity from the receive shortcut's intent. That activity must go on to the settings
 * screen and carry the stored record's id.
 */
package com.elsavo.photosync.mainscreen

import android.content.pm.ShortcutManager
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.data.Shortcut
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A11: the launcher's app shortcuts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LauncherShortcutsTest {

    @Test
    fun launcherShortcutsArePublishedAndOpenTheirJob() {
        // the two shortcuts that Settings > App shortcuts adds when first opened: quick transfer and receive
        AppPreferences.shortcutBox.put(Shortcut(0, type = 0, order = 0))
        // The id that put returns is kept, because the settings intent must carry it as
        // shortcut_id.
        val receiveId = AppPreferences.shortcutBox.put(Shortcut(0, type = 1, order = 1))
        val first = MainScreenSteps.start(linkedMapOf("Camera" to 1))
        HostDevice.settle(2_000)
        val app = RuntimeEnvironment.getApplication()
        val published = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts
        // The published order follows the records' order values, 0 then 1, so the labels compare
        // as a list.
        assertEquals(listOf(app.getString(R.string.quick_transfer), app.getString(R.string.receive)), published.map { it.shortLabel.toString() })
        first.pause().stop().destroy()
        // the user taps the receive shortcut, not set up yet: the app opens its settings
        val main = Robolectric.buildActivity(PhotoSyncMainActivity::class.java, published[1].intent).setup().get()
        HostDevice.settle(3_000)
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // With -1 as the default, a missing shortcut_id extra fails the comparison with the stored
        // id.
        assertEquals(receiveId, settings.getLongExtra("shortcut_id", -1))
    }
}
