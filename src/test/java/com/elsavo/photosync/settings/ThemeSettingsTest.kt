/*
 * Opens the theme subscreen from Settings, picks light and then dark, and checks both the stored
 * preference value and AppCompat's default night mode after each choice.
 */
package com.elsavo.photosync.settings

import androidx.appcompat.app.AppCompatDelegate
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** I5: Settings, theme; the chosen theme is stored and the app's night mode follows it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ThemeSettingsTest {
    @Test
    fun choosingLightThenDarkSwitchesTheNightMode() {
        val settings = Screens.startAndOpenSettings()
        Screens.tapEntry(settings, "pref_key_theme")
        println("theme: " + Screens.entries(settings))
        Screens.tapEntry(settings, "PREF_KEY_THEME_LIGHT")
        // The short settle lets the choice be stored and applied before the checks.
        HostDevice.settle(500)
        assertEquals("theme_light", PhotoSyncPrefs.getStringPreference("pref_key_theme", ""))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // Choosing a theme may leave the theme subscreen, so the entry is tapped again only when
        // the current page is not ThemeFragment.
        if (Screens.page(settings) !is com.elsavo.photosync.settings.fragments.ThemeFragment) Screens.tapEntry(settings, "pref_key_theme")
        Screens.tapEntry(settings, "PREF_KEY_THEME_DARK")
        HostDevice.settle(500)
        assertEquals("theme_dark", PhotoSyncPrefs.getStringPreference("pref_key_theme", ""))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
