package com.elsavo.photosync.mdm

import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * L2: the device's admin pushes a managed configuration (the host's RestrictionsManager, then the system's
 * restrictions-changed broadcast) to the running app: theme, hidden services and a preset FTP service take effect; the
 * preset's settings screen shows its managed photo quality on Wi-Fi (small) and cellular (medium), photos still sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ManagedConfigurationTest {
    @Test
    fun managedThemeHiddenServicesAndPresetServiceTakeEffect() {
        HostDevice.addPhotos(linkedMapOf("Camera" to 1))
        val main = HostDevice.launch()
        HostDevice.settle(2_000)
        while (HostDevice.answerPermissionPrompt(main, grant = true) != null) HostDevice.settle(1_000)
        val app = RuntimeEnvironment.getApplication()
        println("services: " + AppPreferences.servicesBox.all.map { it.title })

        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle().apply {
            putBundle("general_settings", Bundle().apply { putString("general_theme", "theme_light") })
            putBundle("service_settings", Bundle().apply {
                putStringArray("settings_configure_hidden_services", arrayOf("dropbox", "flickr"))
            })
            putBundle("service_1_target", Bundle().apply {
                putBoolean("service_1_target_apply_settings", true)
                putString("service_1_type", "ftp")
                putString("service_1_title", "Office FTP")
                putString("service_1_server", "ftp.office.lan")
                putString("service_1_login", "anna")
                putString("service_1_directory", "/photos")
                putString("service_1_wifi_transfer_photo_transfer_quality", "small")
                putString("service_1_cellular_transfer_photo_transfer_quality", "medium")
            })
        })
        app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        HostDevice.settle(2_000)

        assertEquals("theme_light", PhotoSyncPrefs.getStringPreference("pref_key_theme", ""))
        val hidden = AppPreferences.servicesBox.all.filter { !it.isEnabled }.map { it.title.lowercase() }
        assertTrue(hidden.toString(), hidden.containsAll(listOf("dropbox", "flickr")))
        val ftp = AppPreferences.servicesBox.all.first { it.title.equals("ftp", ignoreCase = true) }
        val preset = AppPreferences.configurationsForService(ftp).single { it.configurationIdentifier == "Office FTP" }
        assertEquals("anna", preset.username)
        assertEquals("/photos", preset.directory)

        // Settings > Configure > FTP > Office FTP: the Wi-Fi and Cellular rows name the photo quality (not "No photos")
        BillingHost.own(BillingHost.NAS)
        val settings = FtpHosts.openSettings(main.get()).get()
        FtpHosts.tap(settings, "Configure")
        FtpHosts.tap(settings, "FTP")
        FtpHosts.tap(settings, "Office FTP")
        val summaries = listOf(R.string.size_description_low_quality, R.string.size_description_medium_quality)
            .map { app.getString(it) + ", " + app.getString(R.string.videos) }
        // the list is filled off the main thread and may be rebuilt meanwhile: look again until the row shows
        for (summary in summaries) {
            HostDevice.settle(10_000) { FtpHosts.reveal(settings, summary) != null }
            assertTrue("$summary in ${FtpHosts.texts(settings)}", FtpHosts.reveal(settings, summary) != null)
        }
    }
}
