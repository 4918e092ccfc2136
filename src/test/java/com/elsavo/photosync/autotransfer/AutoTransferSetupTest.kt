package com.elsavo.photosync.autotransfer

import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.MediaStoreObserverService
import com.elsavo.photosync.R
import com.elsavo.photosync.Screens
import com.elsavo.photosync.settings.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * D1 with the add-on owned (the test's billing call): Settings, auto-transfer, the introduction, the target (an FTP
 * target preset by the device's admin), the trigger "new photos": the auto-transfer is stored and its observer runs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferSetupTest {
    @Test
    fun configureAutoTransferOfNewPhotosToATarget() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        val (settings, target) = AutoTransferSetup.configure("autotransfer_type_photos")
        val app = RuntimeEnvironment.getApplication()
        val ftp = target.service.target
        val autotransfer = AppPreferences.getAutotransfer()!!
        assertEquals(0, autotransfer.transfertype)
        assertEquals(ftp.id.toString(), autotransfer.target)
        assertEquals(target.id.toString(), autotransfer.targetConfiguration)
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        println("services started: $started")
        assertTrue(started.toString(), MediaStoreObserverService::class.java.name in started)
    }
}

/**
 * The user's way to an auto-transfer: Settings, auto-transfer, the introduction, the target (an FTP target that the
 * device's admin presets, as no computer or WebDAV target is in this build yet), then the trigger [typeKey]; [preset]
 * changes the admin's FTP settings (server, port, login, password).
 */
object AutoTransferSetup {
    fun configure(typeKey: String, preset: Bundle.() -> Unit = {}): Pair<android.app.Activity, com.elsavo.photosync.data.ServiceConfiguration> {
        val settings = Screens.startAndOpenSettings()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle().apply {
            putBundle("service_1_target", Bundle().apply {
                putBoolean("service_1_target_apply_settings", true)
                putString("service_1_type", "ftp")
                putString("service_1_title", "Office FTP")
                putString("service_1_server", "ftp.office.lan")
                putString("service_1_login", "anna")
                putString("service_1_destination_folder", "/photos")
                preset()
            })
        })
        app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        HostDevice.settle(1_000)
        val ftp = AppPreferences.servicesBox.all.first { it.title.equals("ftp", ignoreCase = true) }
        val target = AppPreferences.configurationsForService(ftp).single { it.configurationIdentifier == "Office FTP" }
        println("target configured: ${target.isConfigured} folder ${target.targetFolder}")

        Screens.tapEntry(settings, "pref_key_auto_transfer")
        val intro = (settings as FragmentActivity).supportFragmentManager.fragments.last { it.id == R.id.settings }
        println("intro: ${intro.javaClass.simpleName}")
        intro.requireView().findViewById<View>(R.id.continue_button).performClick()
        HostDevice.settle(1_000)
        println("targets: ${Screens.page(settings).javaClass.simpleName} " + Screens.entries(settings))
        Screens.tapEntry(settings, target.id.toString())
        println("types: ${Screens.page(settings).javaClass.simpleName} " + Screens.entries(settings))
        Screens.tapEntry(settings, typeKey)
        println("auto-transfer: ${Screens.page(settings).javaClass.simpleName} " + Screens.entries(settings))

        return settings to target
    }
}

/**
 * After setting up an auto-transfer of new photos, the user opens Connection and taps Ethernet: the stored
 * auto-transfer allows Ethernet, as Wi-Fi and cellular taps are stored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferConnectionTest {
    @Test
    fun tappingEthernetIsStored() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        val (settings, _) = AutoTransferSetup.configure("autotransfer_type_photos")
        com.elsavo.photosync.UserSteps.tapSettingsRow(settings, "Connection")
        HostDevice.settle(2_000)
        println("connection: ${Screens.page(settings).javaClass.simpleName} " + Screens.entries(settings))
        Screens.tapEntry(settings, "pref_key_connection_ethernet")
        val id = AppPreferences.getAutotransfer()!!.id
        val stored = com.elsavo.photosync.data.ObjectBox.boxStore.boxFor(com.elsavo.photosync.data.Autotransfer::class.java).get(id)
        println("stored connection: ${stored.connection}")
        val ethernet = com.elsavo.photosync.data.Autotransfer.CONNECTION_TYPE_ETHERNET
        assertEquals(ethernet, stored.connection and ethernet)
    }
}
