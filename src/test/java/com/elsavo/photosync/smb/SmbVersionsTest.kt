package com.elsavo.photosync.smb

import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** E3, the SMB version: picked on the versions screen that its row opens; the encrypted-only share takes SMB 3 (encrypted). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmbVersionsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            SmbSettingsTest.server = SambaServer("versions")
        }

        @AfterClass @JvmStatic
        fun stopServer() = SmbSettingsTest.server.close()
    }

    @org.junit.After
    fun noUncaught() = HostDevice.failOnUncaught()

    @Test
    fun theVersionRowOpensTheVersionsAndTheChoiceIsStored() {
        val connection = SmbSettingsTest.openNewSmbConnection()
        SmbSettingsTest.typeServer(connection, SambaServer.PASSWORD)
        SmbScreens.type(connection, "Directory", "secure")
        SmbScreens.tapRow(connection, "SMB version")
        val versions = SmbScreens.texts(connection)
        assertTrue(versions.toString(), versions.containsAll(listOf("Automatic", "SMB 1", "SMB 2", "SMB 3", "SMB 3 (encrypted)")))
        SmbScreens.tapRow(connection, "SMB 3 (encrypted)")
        shadowOf(connection).clickMenuItem(android.R.id.home)
        HostDevice.settle(1_000)
        SmbScreens.row(connection, "SMB 3 (encrypted)")

        SmbScreens.tapText(connection, "Connect")
        HostDevice.settle(20_000) { SmbSettingsTest.smbConfigurations().any { it.isConfigured } }
        val stored = SmbSettingsTest.smbConfigurations().single { it.isConfigured }
        assertEquals("secure", stored.directory.trim('/'))
        assertEquals("smb3enc", PhotoSyncPrefs.getStringPreference(stored, "smbversion", ""))
    }
}
