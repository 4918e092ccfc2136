package com.elsavo.photosync.smb

import android.app.Activity
import android.content.Intent
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.settings.SettingsActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** C2 to SMB: photos sent through the main screen's action menu to a share of Samba's smbd. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmbSendTest {

    companion object {
        lateinit var server: SambaServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = SambaServer("send")
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    @After
    fun noUncaught() = HostDevice.failOnUncaught()

    /** The next activity that the app started (any of its activities), created and shown. */
    private var last: Activity? = null

    private fun nextStarted(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("no activity started")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { last = it; HostDevice.settle(1_000) }
    }

    @Test
    @org.junit.Ignore("stops at the target folder browser (FolderBrowserActivity lists the empty share): its Select and the result back to the send flow are not driven yet")
    fun allPhotosGoToTheShare() {
        BillingHost.installAddOn("com.elsavo.photosync.nas")
        val photos = HostDevice.addPhotos(linkedMapOf("Trip" to 2))
        val main = HostDevice.launch()
        HostDevice.settle(2_000)
        while (HostDevice.answerPermissionPrompt(main, grant = true) != null) HostDevice.settle(1_000)
        Screens.online()
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.count()

        // Settings -> Configure -> SMB -> Add new configuration: the share "photos" on the test's smbd
        main.get().startActivity(Intent(main.get(), SettingsActivity::class.java))
        val settings = nextStarted()
        SmbScreens.tapRow(settings, "Configure")
        SmbScreens.tapRow(settings, "SMB")
        SmbScreens.tapRow(settings, "Add new configuration")
        val connection = nextStarted()
        SmbSettingsTest.server = server
        SmbSettingsTest.typeServer(connection, SambaServer.PASSWORD)
        SmbScreens.type(connection, "Directory", "photos")
        SmbScreens.tapText(connection, "Connect")
        HostDevice.settle(20_000) { SmbSettingsTest.smbConfigurations().any { it.isConfigured } }
        settings.finish()
        connection.finish()
        HostDevice.settle(1_000)

        // the main screen's send button: all photos, SMB
        main.get().findViewById<View>(R.id.sync_button).performClick()
        HostDevice.settle(1_000)
        val menu = nextStarted()
        MainScreenSteps.tap(menu, "All photos and videos")
        MainScreenSteps.tap(menu, "SMB")
        HostDevice.settle(3_000)
        // the sending HUD that the app opens
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) nextStarted()
        HostDevice.settle(60_000) { server.photos.walk().count { it.isFile && it.name.endsWith(".jpg") } >= 2 }

        val sent = server.photos.walk().filter { it.isFile && it.name.endsWith(".jpg") }.sortedBy { it.name }.toList()
        assertEquals(last?.javaClass?.simpleName + ": " + last?.let { SmbScreens.texts(it) }, photos.map { it.name }.sorted(), sent.map { it.name })
        for (f in sent) assertTrue(f.readBytes().contentEquals(photos.single { it.name == f.name }.readBytes()))
    }
}
