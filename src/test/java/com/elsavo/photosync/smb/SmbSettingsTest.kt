package com.elsavo.photosync.smb

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E3: the SMB settings, typed into the app's settings screens, against Samba's smbd on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmbSettingsTest {

    companion object {
        lateinit var server: SambaServer

        @BeforeClass @JvmStatic
        fun startServer() {
            org.apache.log4j.BasicConfigurator.configure()
            server = SambaServer("settings")
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()

        /**
         * The app's start, then Settings -> Configure -> SMB -> Add new configuration, which opens the connection
         * screen; returns that screen.
         */
        fun openNewSmbConnection(): Activity {
            HostDevice.addPhotos(linkedMapOf("Camera" to 2))
            val main = HostDevice.launch()
            HostDevice.settle(2_000)
            while (HostDevice.answerPermissionPrompt(main, grant = true) != null) HostDevice.settle(1_000)
            SmbScreens.ownNasAddOn()
            val appHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.out.println("UNCAUGHT in $t"); e.printStackTrace(System.out); appHandler?.uncaughtException(t, e) }
            // the main screen's settings entry (PhotoSyncMainBaseActivity.openPreferences) starts SettingsActivity
            main.get().startActivity(Intent(main.get(), SettingsActivity::class.java))
            val settings = SmbScreens.next(main.get())
            SmbScreens.tapRow(settings, "Configure")
            SmbScreens.tapRow(settings, "SMB")
            SmbScreens.tapRow(settings, "Add new configuration")
            return SmbScreens.next(settings)
        }

        fun typeServer(connection: Activity, password: String) {
            SmbScreens.type(connection, "Server", "127.0.0.1")
            SmbScreens.type(connection, "Port", server.port.toString())
            SmbScreens.type(connection, "Login", SambaServer.USER)
            SmbScreens.type(connection, "Password", password)
            SmbScreens.type(connection, "Domain", "WORKGROUP")
        }

        fun smbConfigurations(): List<ServiceConfiguration> =
            AppPreferences.configurationsForService(AppPreferences.serviceWithName("smb")!!)
    }

    @Test
    fun settingsListSharesPickAVersionAndStoreTheConfigurationOnConnect() {
        val connection = openNewSmbConnection()
        typeServer(connection, SambaServer.PASSWORD)

        // the search icon of the Directory row lists the server's shares
        val directory = SmbScreens.row(connection, "Directory")
        SmbScreens.find(directory) { it is ImageView && it.isShown && it.hasOnClickListeners() }!!.performClick()
        SmbScreens.row(connection, "photos", timeoutMs = 20_000)
        val shares = SmbScreens.texts(connection)
        assertTrue(shares.toString(), shares.contains("secure"))
        assertTrue(shares.toString(), shares.none { it == "IPC$" })
        SmbScreens.tapRow(connection, "photos")

        SmbScreens.tapRow(connection, "SMB version")
        SmbScreens.tapRow(connection, "SMB 3")
        (connection as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        HostDevice.settle(1_000)
        SmbScreens.row(connection, "SMB 3")

        SmbScreens.tapText(connection, "Connect")
        HostDevice.settle(20_000) { smbConfigurations().any { it.isConfigured } }
        val stored = smbConfigurations().single { it.isConfigured }
        assertEquals("127.0.0.1", stored.server)
        assertEquals(server.port, stored.port)
        assertEquals(SambaServer.USER, stored.username)
        assertEquals("photos", stored.directory.trim('/'))
        assertEquals("smb3", PhotoSyncPrefs.getStringPreference(stored, "smbversion", ""))
        assertEquals("WORKGROUP", PhotoSyncPrefs.getStringPreference(stored, "domain", ""))
    }

    @Test
    fun wrongPasswordAndMissingServerGiveTheAppsErrors() {
        val connection = openNewSmbConnection()
        typeServer(connection, "not-the-password")
        SmbScreens.tapText(connection, "Connect")
        HostDevice.settle(10_000) { org.robolectric.Shadows.shadowOf(connection).peekNextStartedActivity() != null }
        val refused = SmbScreens.next(connection)
        val texts = SmbScreens.texts(refused)
        assertTrue(texts.toString(), texts.contains("Error") && texts.contains("Permission denied"))
        assertTrue(smbConfigurations().none { it.isConfigured })

        SmbScreens.type(connection, "Server", "")
        SmbScreens.tapText(connection, "Connect")
        val empty = SmbScreens.next(connection)
        assertTrue(SmbScreens.texts(empty).toString(), SmbScreens.texts(empty).any { it.contains("address") || it.contains("host") })
    }
}
