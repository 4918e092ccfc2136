package com.elsavo.photosync.backup

import android.os.ParcelFileDescriptor
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.BackupDataInputBuilder
import org.robolectric.shadows.BackupDataOutputFactory
import org.robolectric.shadows.ShadowBackupDataOutput
import java.io.File

/**
 * L1: the backup host runs the app's backup agent for a first backup (no old state), then restores it on a device
 * whose app data is fresh: the settings and the services' configurations come back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BackupRestoreTest {
    @Test
    fun firstBackupRestoresSettingsAndConfigurations() {
        HostDevice.addPhotos(linkedMapOf("Camera" to 1))
        val main = HostDevice.launch()
        HostDevice.settle(2_000)
        while (HostDevice.answerPermissionPrompt(main, grant = true) != null) HostDevice.settle(1_000)
        // what the user has set: quick transfer on, logging off
        PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)
        PhotoSyncPrefs.setBoolPreference("pref_key_enable_logging", false)
        fun configurations() = AppPreferences.getAllServices()!!.associate { it.title to AppPreferences.configurationsForService(it).size }
            .filterValues { it > 0 }
        val before = configurations()
        println("configurations: $before")

        val state = File(RuntimeEnvironment.getApplication().cacheDir, "backup-state")
        val newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
        val agent = Robolectric.buildBackupAgent(PhotoSyncBackupAgent::class.java).create().get()
        val out = BackupDataOutputFactory.newInstance()
        agent.onBackup(null, out, newState)
        val entities = Shadow.extract<ShadowBackupDataOutput>(out).entities
        assertEquals(listOf(PhotoSyncBackupAgent.PHOTOSYNC_SETTINGS_KEY), entities.map { it.key() })

        // a fresh install: default settings, no configurations
        PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", false)
        PhotoSyncPrefs.setBoolPreference("pref_key_enable_logging", true)
        AppPreferences.getAllServices()!!.forEach { AppPreferences.deleteConfigurationsForService(it) }
        assertTrue(configurations().isEmpty())

        val input = BackupDataInputBuilder.newBuilder().apply { entities.forEach { addEntity(it) } }.build()
        agent.onRestore(input, 1, newState)
        // the restore's end, on a thread that already has a looper (as a second restore on the same thread)
        agent.onRestoreFinished()
        assertEquals(true, PhotoSyncPrefs.getBoolPreference("pref_key_quick_transfer", false))
        assertEquals(false, PhotoSyncPrefs.getBoolPreference("pref_key_enable_logging", true))
        assertEquals(before, configurations())
    }
}
