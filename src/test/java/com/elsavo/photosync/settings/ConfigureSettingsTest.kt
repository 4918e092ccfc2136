/*
 * Hides SMB in Settings > Configure edit mode and then checks the main screen's send menu. The
 * test finds the Configure list inside the settings fragment and scrolls to the SMB row. It taps
 * that row's visibility icon between two taps on the edit button, then closes settings and brings
 * the main screen back. Last, it opens the action menu's "All photos and videos" list and checks
 * that FTP and WebDAV remain and SMB is gone.
 */
package com.elsavo.photosync.settings

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.activities.ActionMenu
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** I2: in Settings > Configure the user hides SMB in edit mode; the action menu's send tab no longer offers it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConfigureSettingsTest {
    @Test
    fun serviceHiddenInConfigureLeavesTheActionMenu() {
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 2))
        UserSteps.tap(main.get().window.decorView, "Settings")
        val settingsController = UserSteps.followStartedActivity(main.get())!!
        val settings = settingsController.get()
        // The main screen is paused and stopped while settings covers it. It is restarted and
        // resumed later, as on a device.
        main.pause().stop()
        UserSteps.tapSettingsRow(settings, "Configure")
        // Finds the first RecyclerView under the Configure fragment's view. This fails with a null
        // error if there is none.
        val list = ((settings as FragmentActivity).supportFragmentManager.findFragmentById(R.id.settings)!!)
            .requireView().let { listIn(it)!! }
        // The first tap turns edit mode on, which is when the rows show their visibility icons.
        // The second tap below turns it off again.
        settings.findViewById<View>(R.id.edit_button).performClick()
        HostDevice.settle(1_000)
        val smb = rowWithText(list, "SMB")
        smb.findViewById<View>(R.id.icon_visibility).performClick()
        HostDevice.settle(1_000)
        settings.findViewById<View>(R.id.edit_button).performClick()
        HostDevice.settle(500)
        settings.finish()
        settingsController.pause().stop().destroy()
        main.restart().resume()
        HostDevice.settle(2_000)

        main.get().findViewById<View>(R.id.sync_button).performClick()
        val menu = MainScreenSteps.started(main.get(), ActionMenu::class.java).get()
        // The services are read only after the "All photos and videos" entry is chosen.
        MainScreenSteps.tap(menu, "All photos and videos")
        val services = MainScreenSteps.texts(menu)
        println("send services: $services")
        assertTrue(services.toString(), services.containsAll(listOf("FTP", "WebDAV")))
        // Both checks print the whole list so that a failure shows what was offered.
        assertFalse(services.toString(), "SMB" in services)
    }

    /**
     * Searches depth-first and returns the first RecyclerView in child order, or null.
     */
    private fun listIn(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listIn(view.getChildAt(it)) }
        else -> null
    }

    /** The row of [list] that shows [text], scrolled into view as the user would. */
    private fun rowWithText(list: RecyclerView, text: String): View {
        // Tries each adapter position in turn. A row is only checked once the list has scrolled to
        // it and laid it out.
        for (pos in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(pos)
            HostDevice.settle(100)
            // The list is measured and laid out at a fixed 1080 by 2400 each time, so it creates a
            // view holder for the position it scrolled to.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 2400)
            // A position that still has no view holder is skipped and not treated as a failure.
            val row = list.findViewHolderForAdapterPosition(pos)?.itemView ?: continue
            if (HostDevice.visibleTexts(row).any { it.second == text }) return row
        }
        // Reached when no row shows the text. An empty adapter reaches it at once.
        error("no row '$text' in Configure")
    }
}
