package com.elsavo.photosync.settings

import android.content.Intent
import android.net.Uri
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Screens
import com.elsavo.photosync.UserSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * L4 and I7: Settings > Support as a user works it: log level "All", the cache size and "Clear cache", then the log
 * file sent by mail through the app's log provider.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SupportSettingsTest {

    @Test
    fun clearCacheEmptiesTheCacheAndTheSentLogTellsIt() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 1))
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "thumbnails/cached.bin")
        cached.parentFile!!.mkdirs()
        cached.writeBytes(ByteArray(3_000_000))
        UserSteps.tap(main.get().window.decorView, "Settings")
        val settings = UserSteps.followStartedActivity(main.get())!!.get()
        Screens.tapEntry(settings, "pref_key_service_and_support")
        UserSteps.pass(2_000)
        // everything is logged from now on
        UserSteps.tapSettingsRow(settings, "Log level")
        UserSteps.tapSettingsRow(settings, "All")
        SettingsRows.back(settings, to = 1)
        com.elsavo.photosync.HostDevice.settle(2_000)
        val before = UserSteps.settingsRowSummary(settings, "Clear cache")
        println("cache before: $before")
        assertTrue("the cache size is shown: $before", before?.endsWith(" MB") == true)

        UserSteps.tapSettingsRow(settings, "Clear cache")
        UserSteps.answer(settings, "Yes")
        com.elsavo.photosync.HostDevice.settle(5_000) { !cached.exists() }
        UserSteps.pass(2_000)
        assertFalse("the cached file is gone", cached.exists())
        val after = UserSteps.settingsRowSummary(settings, "Clear cache")
        println("cache after: $after")
        assertTrue("the cache size is shown again: $after", after != null && after != before)

        while (shadowOf(settings).nextStartedActivity != null) Unit
        UserSteps.tapSettingsRow(settings, "Send log file")
        val mail = shadowOf(settings).nextStartedActivity
        println("shared: $mail ${mail?.extras}")
        assertEquals(Intent.ACTION_SEND, mail.action)
        val stream = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.elsavo.photosync.provider/photosync.log", stream.toString())
        assertTrue("the mail app may read it", mail.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // what the mail app reads through the app's log provider is the app's log, with the cache clearing in it
        val text = settings.contentResolver.openInputStream(stream)!!.use { it.readBytes().decodeToString() }
        println("log file: ${text.length} chars")
        assertEquals(PhotoSyncApp.logFile.readText(), text)
        assertTrue(text.takeLast(2000), text.contains("clear cached data thread"))
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
    }
}

/**
 * The app's progress dialog (as the settings import shows it) open on the support screen while the settings are rebuilt
 * (a configuration change, or the app's process restored): the settings come back, without the rebuilt dialog, which
 * no work of the old screen would close any more.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SupportProgressRebuildTest {
    @Test
    fun theSupportScreenIsRebuiltWithTheProgressDialogOpen() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 1))
        UserSteps.tap(main.get().window.decorView, "Settings")
        val controller = UserSteps.followStartedActivity(main.get())!!
        Screens.tapEntry(controller.get(), "pref_key_service_and_support")
        UserSteps.pass(2_000)
        val settings = controller.get() as androidx.fragment.app.FragmentActivity
        com.elsavo.photosync.dialogs.WaitingDialogFragment.showProgressDialog(settings, "Decrypting settings")
        UserSteps.pass(1_000)
        assertNotNull(settings.supportFragmentManager.findFragmentByTag("ProgressDialogDecrypting settings"))

        controller.recreate()
        UserSteps.pass(2_000)
        val rebuilt = controller.get() as androidx.fragment.app.FragmentActivity
        println("rebuilt: ${Screens.page(rebuilt).javaClass.simpleName} ${Screens.texts(rebuilt)}")
        fun all(fragments: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
            fragments.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        assertTrue(all(rebuilt.supportFragmentManager).none { it is com.elsavo.photosync.dialogs.WaitingDialogFragment })
        assertTrue(Screens.texts(rebuilt).toString(), Screens.texts(rebuilt).contains("Configure"))
    }
}

/** Settings > Support > Reset to defaults, answered with Yes: its progress closes once the reset is done, and the row can be tapped again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SupportResetTest {
    @Test
    fun resetToDefaultsClosesItsProgressAndEnablesTheRowAgain() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 1))
        UserSteps.tap(main.get().window.decorView, "Settings")
        val settings = UserSteps.followStartedActivity(main.get())!!.get() as androidx.fragment.app.FragmentActivity
        Screens.tapEntry(settings, "pref_key_service_and_support")
        UserSteps.pass(2_000)
        UserSteps.tapSettingsRow(settings, "Reset to defaults")
        UserSteps.answer(settings, "Yes")
        com.elsavo.photosync.HostDevice.settle(5_000)
        assertTrue(settings.supportFragmentManager.fragments.none { it is com.elsavo.photosync.dialogs.WaitingDialogFragment })
        assertTrue(Screens.page(settings).findPreference<androidx.preference.Preference>("pref_key_reset_to_defaults")!!.isEnabled)
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
    }
}
