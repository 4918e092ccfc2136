package com.elsavo.photosync.smb

import android.app.Activity
import android.widget.ImageView
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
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
            server = SambaServer("settings")
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()

        /**
         * The app's start, then Settings -> Configure -> SMB -> Add new configuration, which opens the connection
         * screen; returns that screen.
         */
        fun openNewSmbConnection(): Activity {
            BillingHost.installAddOn("com.elsavo.photosync.nas")
            val settings = Screens.startAndOpenSettings()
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

    /** Each test is a fresh start of the app's process: no tap times kept from an earlier one. */
    @org.junit.Before
    fun freshProcess() = com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()

    @org.junit.After
    fun noUncaught() = HostDevice.failOnUncaught()

    @Test
    fun settingsListSharesAndStoreTheConfigurationOnConnectAfterTheErrors() {
        val connection = openNewSmbConnection()

        // error paths first: no server, then a wrong password; each shows the app's error and stores nothing
        SmbScreens.tapText(connection, "Connect")
        val noServer = SmbScreens.texts(SmbScreens.next(connection))
        assertTrue(noServer.toString(), noServer.contains("Please enter an address or host name."))
        typeServer(connection, "not-the-password")
        SmbScreens.tapText(connection, "Connect")
        HostDevice.settle(15_000) { org.robolectric.Shadows.shadowOf(connection).peekNextStartedActivity() != null }
        val refused = SmbScreens.texts(SmbScreens.next(connection))
        assertTrue(refused.toString(), refused.contains("Error") && refused.contains("Permission denied"))
        // the Connect button is back in the toolbar
        assertTrue(SmbScreens.texts(connection).toString(), SmbScreens.texts(connection).contains("Connect"))
        assertTrue(smbConfigurations().none { it.isConfigured })

        SmbScreens.type(connection, "Password", SambaServer.PASSWORD)
        // the search icon of the Directory row lists the server's shares
        val directory = SmbScreens.row(connection, "Directory")
        SmbScreens.find(directory) { it is ImageView && it.isShown && it.hasOnClickListeners() }!!.performClick()
        SmbScreens.row(connection, "photos", timeoutMs = 20_000)
        val shares = SmbScreens.texts(connection)
        assertTrue(shares.toString(), shares.contains("secure"))
        assertTrue(shares.toString(), shares.none { it == "IPC$" })
        SmbScreens.tapRow(connection, "photos")

        SmbScreens.tapText(connection, "Connect")
        HostDevice.settle(20_000) { smbConfigurations().any { it.isConfigured } }
        val stored = smbConfigurations().single { it.isConfigured }
        assertEquals("127.0.0.1", stored.server)
        assertEquals(server.port, stored.port)
        assertEquals(SambaServer.USER, stored.username)
        assertEquals("photos", stored.directory.trim('/'))
        // version "automatic": the login went through the app's protocol probe (SMBProtocolNegotiation)
        assertEquals("automatic", PhotoSyncPrefs.getStringPreference(stored, "smbversion", ""))
        assertEquals("WORKGROUP", PhotoSyncPrefs.getStringPreference(stored, "domain", ""))
    }
}

/** E3 with a whole smb:// address typed into the Server row (its own class: one app start a JVM). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmbSettingsAddressTest {

    companion object {
        lateinit var server: SambaServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = SambaServer("settings-address")
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    @org.junit.After
    fun noUncaught() = HostDevice.failOnUncaught()

    /** The address's login written domain;user: the rows are filled from it, Domain too. */
    @Test
    fun anAddressWithTheDomainInItsLoginFillsTheDomainRow() {
        val connection = SmbSettingsTest.openNewSmbConnection()
        SmbScreens.type(connection, "Server", "smb://WORKGROUP;${SambaServer.USER}:${SambaServer.PASSWORD}@127.0.0.1:${server.port}/photos")
        // leaving the row reads the address (for a row that the address does not fill)
        SmbScreens.find(SmbScreens.row(connection, "MAC address for Wake-on-LAN")) { it is android.widget.EditText }!!.requestFocus()
        HostDevice.settle(1_000)
        println("connection screen: ${SmbScreens.texts(connection)}")
        SmbScreens.tapText(connection, "Connect")
        HostDevice.settle(20_000) { SmbSettingsTest.smbConfigurations().any { it.isConfigured } }
        val stored = SmbSettingsTest.smbConfigurations().single { it.isConfigured }
        assertEquals("127.0.0.1", stored.server)
        assertEquals(server.port, stored.port)
        assertEquals(SambaServer.USER, stored.username)
        assertEquals("WORKGROUP", PhotoSyncPrefs.getStringPreference(stored, "domain", ""))
    }
}
