/*
 * Drives the Settings screens under Robolectric as a user would, starting from the main screen
 * with seeded media and following each activity it starts. The first test taps every enabled,
 * titled top-level row and sorts what each tap did: a fragment pushed on the back stack, an
 * activity of the app, or an outside intent. It collects successes and failures, so every row is
 * tried before any assertion runs. The other tests walk to the system folder picker and check the
 * persisted write grant, and check the divider flag on the device-search header.
 */
package com.elsavo.photosync.settings

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.UserSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The way into Settings from the main screen, and each entry of the Settings root opened as a user taps it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreensTest {

    @Test
    fun eachTopLevelSettingsScreenOpensAndShowsItsRows() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 2))
        UserSteps.tap(main.get().window.decorView, "Settings")
        // Peeked, not taken, so the intent stays queued for followStartedActivity; it is kept so
        // the settings screen can be rebuilt at the end of the loop.
        val settingsIntent = shadowOf(main.get()).peekNextStartedActivity()
        var settings = UserSteps.followStartedActivity(main.get())!!
        assertTrue(settings.get() is SettingsActivity)

        // Looked up anew on each call, because the settings activity may be replaced inside the
        // loop and the root fragment's list can be rebuilt after back navigation.
        fun rootList() = ((settings.get() as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.settings) as PreferenceFragmentCompat).listView
        val rootTexts = HostDevice.visibleTexts(rootList()).map { it.second }
        println("Settings root: $rootTexts")

        val adapter = rootList().adapter as PreferenceGroupAdapter
        // the rows that lead on (the banner above them leads on through its own button)
        val entries = (0 until adapter.itemCount).filter {
            // getItem works on adapter positions, so the kept indexes are used directly later for
            // scrolling and for finding view holders.
            adapter.getItem(it) !is PreferenceCategory && adapter.getItem(it).isEnabled && adapter.getItem(it).title != null
        }
        val opened = mutableListOf<String>()
        val failures = mutableListOf<String>()
        for (position in entries) {
            val title = adapter.getItem(position).title?.toString() ?: "#$position"
            try {
                val activity = settings.get() as FragmentActivity
                val stackBefore = activity.supportFragmentManager.backStackEntryCount
                // nextStartedActivity removes one queued intent per call; draining until null
                // means the peek after the tap sees only what this tap started.
                while (shadowOf(activity).nextStartedActivity != null) Unit
                // A view holder exists only for laid-out positions, so the row is scrolled into
                // view first; if it is still missing, the !! below throws and the row is logged as
                // a failure.
                rootList().scrollToPosition(position)
                UserSteps.pass(1_500)
                rootList().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
                UserSteps.pass(2_000)
                val started = shadowOf(activity).peekNextStartedActivity()
                when {
                    // Cases are tried in order: a grown back stack means a subscreen fragment, an
                    // intent for this package means an activity of the app, and any other intent
                    // means an outside app; the named review row is accepted with nothing started.
                    activity.supportFragmentManager.backStackEntryCount > stackBefore -> {
                        val top = activity.supportFragmentManager.findFragmentById(R.id.settings)!!
                        // A preference list counts all its rows through the adapter, even rows off
                        // screen; any other fragment counts only the texts visible on it.
                        val rows = (top as? PreferenceFragmentCompat)?.listView?.adapter?.itemCount
                            ?: HostDevice.visibleTexts(top.requireView()).size
                        if (rows == 0) failures.add("$title: ${top.javaClass.simpleName} shows no rows") else opened.add("$title: ${top.javaClass.simpleName} ($rows rows)")
                        // Popping back returns to the root, so the next position is tapped on the
                        // root list.
                        activity.onBackPressedDispatcher.onBackPressed()
                        UserSteps.pass(1_000)
                    }
                    started?.component?.packageName == activity.packageName -> {
                        // The settings activity is stopped while the subscreen runs and restarted
                        // afterwards, as Android does when one activity covers another.
                        settings.pause().stop()
                        val screen = UserSteps.followStartedActivity(activity)!!
                        val texts = HostDevice.visibleTexts(screen.get().window.decorView)
                        if (texts.isEmpty()) failures.add("$title: ${screen.get().javaClass.simpleName} shows nothing") else opened.add("$title: ${screen.get().javaClass.simpleName}")
                        screen.pause().stop().destroy()
                        settings.restart().resume()
                        UserSteps.pass(500)
                    }
                    // Taking the intent here removes the one peeked above.
                    started != null -> { shadowOf(activity).nextStartedActivity; opened.add("$title: ${started.action}") }
                    // the in-app review is the Play Store's part; without it the app drops the request, as its code says
                    title == "Review the app" -> opened.add("$title: (Play Store review, none here)")
                    else -> failures.add("$title: nothing opens")
                }
            } catch (e: Throwable) {
                // The message is cut to 200 characters, and the first stack frame in the app's own
                // package is named.
                failures.add("$title: ${e.javaClass.simpleName}: ${e.message?.take(200)} at ${e.stackTrace.firstOrNull { it.className.startsWith("com.elsavo") }}")
            }
            // A tap that finished the settings activity would leave nothing to tap, so the
            // activity is rebuilt from the saved intent.
            if ((settings.get() as Activity).isFinishing) settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup()
        }
        println("Opened: " + opened.joinToString("\n  ", "\n  "))
        println("Failed: " + failures.joinToString("\n  ", "\n  "))
        assertFalse("the banner shows text, not markup: $rootTexts", rootTexts.any { it.contains("<") || it.contains("&lt;") })
        assertEquals(failures.joinToString("\n"), 0, failures.size)
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
        assertTrue(opened.toString(), opened.size >= 8)
    }

    @Test
    fun folderWriteGrantFromTheSystemPickerIsKeptAndListed() {
        val main = UserSteps.startWithMedia(linkedMapOf("Camera" to 1))
        UserSteps.tap(main.get().window.decorView, "Settings")
        val settings = UserSteps.followStartedActivity(main.get())!!.get()
        UserSteps.tapSettingsRow(settings, "Expert settings")
        UserSteps.tapSettingsRow(settings, "Write permissions")
        UserSteps.tapSettingsRow(settings, "Select folder")

        // the system's folder picker: the user picks DCIM and allows access
        val tree = UserSteps.pickFolder(settings, "primary:DCIM")

        // Only grants the app took as persistable appear in this list, so this checks what the app
        // did with the picker's result.
        val grants = settings.contentResolver.persistedUriPermissions
        assertTrue(grants.toString(), grants.any { it.uri == tree && it.isWritePermission })
        val top = (settings as FragmentActivity).supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val titles = HostDevice.visibleTexts(top.listView).map { it.second }
        assertTrue("the folder is listed: $titles", titles.any { it.contains("DCIM") })
        assertEquals(UserSteps.workerCrashes.toString(), 0, UserSteps.workerCrashes.size)
    }
}

/** Settings, Quick transfer, Computer: the device search asks its list header for no divider below it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeviceSearchHeaderDividerTest {
    @Test
    fun theDeviceListHeaderShowsNoDividerBelowIt() {
        val settings = com.elsavo.photosync.Screens.startAndOpenSettings().also { com.elsavo.photosync.settings.AppPreferences.updateServices() }
        SettingsRows.tap(settings, "Quick transfer")
        UserSteps.tap(settings.window.decorView, "Continue")
        UserSteps.pass(1_000)
        SettingsRows.tap(settings, "Computer")
        val header = settings.getString(R.string.quick_transfer_step_2_select_device)
        SettingsRows.row(settings, header)
        val list = com.elsavo.photosync.Screens.page(settings).listView
        val adapter = list.adapter as PreferenceGroupAdapter
        // first throws if no row carries the header title, so a missing header fails here rather
        // than through a null holder.
        val holder = list.findViewHolderForAdapterPosition((0 until adapter.itemCount).first { adapter.getItem(it)?.title?.toString() == header })
        assertFalse((holder as androidx.preference.PreferenceViewHolder).isDividerAllowedBelow)
    }
}
