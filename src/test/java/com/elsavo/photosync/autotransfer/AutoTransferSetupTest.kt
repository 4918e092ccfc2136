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
import org.junit.Assert.assertNotNull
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
    fun configure(typeKey: String, open: () -> android.app.Activity = { Screens.startAndOpenSettings() },
                  preset: Bundle.() -> Unit = {}): Pair<android.app.Activity, com.elsavo.photosync.data.ServiceConfiguration> {
        val settings = open()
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

    /** As [Screens.startAndOpenSettings], keeping the settings screen's controller (to rebuild the screen). */
    fun openSettingsKept(): org.robolectric.android.controller.ActivityController<out android.app.Activity> {
        HostDevice.addPhotos(linkedMapOf("Camera" to 3, "Holidays" to 2))
        val main = HostDevice.launch()
        HostDevice.settle(2_000)
        while (HostDevice.answerPermissionPrompt(main, grant = true) != null) HostDevice.settle(1_000)
        Screens.online()
        com.elsavo.photosync.UserSteps.tap(main.get().window.decorView, "Settings")
        return com.elsavo.photosync.UserSteps.followStartedActivity(main.get())!!
    }

    /** The fragments of [activity], with the ones they hold. */
    fun fragments(activity: android.app.Activity): List<androidx.fragment.app.Fragment> {
        fun all(fragments: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
            fragments.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        return all((activity as FragmentActivity).supportFragmentManager)
    }

    /** One tap on the row of the settings list on top that [row] picks, scrolled to as the user would. */
    fun tapRow(settings: android.app.Activity, row: (androidx.preference.Preference) -> Boolean) {
        val top = (settings as FragmentActivity).supportFragmentManager.findFragmentById(R.id.settings) as androidx.preference.PreferenceFragmentCompat
        val adapter = top.listView.adapter as androidx.preference.PreferenceGroupAdapter
        val position = (0 until adapter.itemCount).first { adapter.getItem(it)?.let(row) == true }
        top.listView.scrollToPosition(position)
        com.elsavo.photosync.UserSteps.pass(1_500)
        top.listView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        com.elsavo.photosync.UserSteps.pass(1_500)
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

/**
 * The auto-transfer's start date picker open while the settings are rebuilt (a configuration change, or the app's
 * process restored): the settings come back, and the rebuilt picker, whose OK belonged to the old screen, is closed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoTransferStartDateRebuildTest {
    @Test
    fun theAutoTransferScreenIsRebuiltWithTheStartDatePickerOpen() {
        BillingHost.own(BillingHost.AUTOTRANSFER)
        lateinit var settings: org.robolectric.android.controller.ActivityController<out android.app.Activity>
        AutoTransferSetup.configure("autotransfer_type_photos", { AutoTransferSetup.openSettingsKept().also { settings = it }.get() })
        AutoTransferSetup.tapRow(settings.get()) { it.title?.toString() == "Start date" }
        assertNotNull(Screens.page(settings.get()).childFragmentManager.findFragmentByTag("startDatePicker"))

        settings.recreate()
        HostDevice.settle(2_000)
        println("rebuilt: ${Screens.page(settings.get()).javaClass.simpleName} " + Screens.entries(settings.get()))
        assertTrue(AutoTransferSetup.fragments(settings.get()).none { it is com.elsavo.photosync.settings.fragments.DatePickerFragment })
        assertTrue(Screens.entries(settings.get()).toString(), "Configure" in Screens.entries(settings.get()))
    }
}
