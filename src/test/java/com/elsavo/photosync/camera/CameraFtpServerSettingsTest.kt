package com.elsavo.photosync.camera

import android.app.Activity
import android.widget.EditText
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * E26: a camera service's FTP server settings (Settings > Configure > Canon > FTP server): switched on, typed, Save
 * (which leaves the page), opened again they are shown, the toolbar's Navigate up goes back to the Canon page, whose
 * row reads "On"; they are stored in the Canon configuration. No code of the app serves an FTP server from them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CameraFtpServerSettingsTest {

    /** The toolbar's Navigate up. */
    private fun up(activity: Activity) {
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(android.R.id.home)
        HostDevice.settle(1_500)
    }

    /** The text in the field of the row titled [title]. */
    private fun shown(activity: Activity, title: String): String {
        var row = FtpHosts.viewWithText(activity, title)
        var field: EditText? = null
        while (row != null && field == null) {
            field = (row as? android.view.ViewGroup)?.let { group -> allEditTexts(group).firstOrNull() }
            row = row.parent as? android.view.View
        }
        return field?.text?.toString() ?: "<no field for $title: ${texts(activity)}>"
    }

    private fun allEditTexts(group: android.view.ViewGroup): List<EditText> =
        (0 until group.childCount).map { group.getChildAt(it) }.flatMap {
            when (it) {
                is EditText -> listOf(it)
                is android.view.ViewGroup -> allEditTexts(it)
                else -> emptyList()
            }
        }

    /** The last view in the window that shows [text]: the row of the screen on top. */
    private fun lastWithText(root: android.view.View, text: String): android.view.View? {
        if (root.visibility != android.view.View.VISIBLE) return null
        if (root is android.view.ViewGroup) for (i in root.childCount - 1 downTo 0) lastWithText(root.getChildAt(i), text)?.let { return it }
        return if (root is android.widget.TextView && root.text?.toString() == text) root else null
    }

    /** The Canon configuration as the store has it. */
    private fun storedCanon(): ServiceConfiguration {
        val canon = AppPreferences.allservices.single { it.title.equals("Canon", ignoreCase = true) }
        val id = AppPreferences.configurationsForService(canon).first().id
        return ObjectBox.boxStore.boxFor(ServiceConfiguration::class.java).get(id)
    }

    @Test
    fun canonFtpServerSettingsAreStoredAndShownAgain() {
        val main = FtpHosts.start()
        BillingHost.own(BillingHost.PREMIUM)
        val settings = FtpHosts.openSettings(main.get()).get()
        tap(settings, "Configure")
        tap(settings, "Canon")
        println("canon settings: ${texts(settings)}")
        tap(settings, "FTP server")
        println("ftp server page: ${texts(settings)}")
        assertTrue(texts(settings).toString(), texts(settings).contains("FTP server configuration"))

        // the page's switch on (the Canon page's row of that title is still in the window): its fields show
        var row = lastWithText(settings.window.decorView, "FTP server")!!
        while (row.parent !is androidx.recyclerview.widget.RecyclerView) row = row.parent as android.view.View
        val switch = row.findViewById<android.widget.CompoundButton>(com.elsavo.photosync.R.id.switchWidget)
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        HostDevice.settle(1_500)
        println("ftp server page, on: ${texts(settings)}")
        type(settings, "Login", "camera")
        type(settings, "Password", "secret7")
        type(settings, "Port", "2221")
        type(settings, "Directory", "/eos")
        println("typed: " + listOf("Login", "Password", "Port", "Directory").map { shown(settings, it) })
        tap(settings, "Save")
        println("after save: ${texts(settings)}")
        assertTrue(texts(settings).toString(), texts(settings).contains("On"))

        tap(settings, "FTP server")
        println("ftp server page again: ${texts(settings)}")
        assertEquals("camera", shown(settings, "Login"))
        assertEquals("secret7", shown(settings, "Password"))
        assertEquals("2221", shown(settings, "Port"))
        assertEquals("/eos", shown(settings, "Directory"))
        up(settings)
        println("canon settings after up: ${texts(settings)}")
        assertTrue(texts(settings).toString(), texts(settings).contains("On"))

        val canon = storedCanon()
        println("stored: ${canon.customPrefs}")
        assertTrue(PhotoSyncPrefs.getBooleanPreference(canon, "PREF_KEY_SERVICE_FTP_SERVER", false))
        assertEquals("camera", PhotoSyncPrefs.getStringPreference(canon, "PREF_KEY_SERVICE_FTP_SERVER_USERNAME", ""))
        assertEquals("secret7", PhotoSyncPrefs.getStringPreference(canon, "PREF_KEY_SERVICE_FTP_SERVER_PASSWORD", ""))
        assertEquals(2221, PhotoSyncPrefs.getIntPreference(canon, "PREF_KEY_SERVICE_FTP_SERVER_PORT", 2121))
        assertEquals("/eos", PhotoSyncPrefs.getStringPreference(canon, "PREF_KEY_SERVICE_FTP_SERVER_DIRECTORY", ""))
    }
}

/**
 * E26 with the switch left off: the FTP server page shows only its switch, so Save there stores the server as off and
 * leaves the page. A class of its own: it starts the app afresh, with no FTP server login stored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CameraFtpServerSettingsOffTest {

    @Test
    fun saveWithTheServerSwitchOffLeavesThePage() {
        val main = FtpHosts.start().also { AppPreferences.updateServices() }
        BillingHost.own(BillingHost.PREMIUM)
        val settings = FtpHosts.openSettings(main.get()).get()
        tap(settings, "Configure")
        tap(settings, "Canon")
        tap(settings, "FTP server")
        println("ftp server page: ${texts(settings)}")
        assertTrue(texts(settings).toString(), texts(settings).contains("FTP server configuration"))
        assertFalse(texts(settings).toString(), texts(settings).contains("Login"))

        tap(settings, "Save")
        println("after save: ${texts(settings)}")
        assertFalse(texts(settings).toString(), texts(settings).contains("FTP server configuration"))
        val canon = AppPreferences.allservices.single { it.title.equals("Canon", ignoreCase = true) }
        val id = AppPreferences.configurationsForService(canon).first().id
        val stored = ObjectBox.boxStore.boxFor(ServiceConfiguration::class.java).get(id)
        // stored by the save: read with a default of on, it is off
        assertFalse(stored.customPrefs, PhotoSyncPrefs.getBooleanPreference(stored, "PREF_KEY_SERVICE_FTP_SERVER", true))
    }
}
