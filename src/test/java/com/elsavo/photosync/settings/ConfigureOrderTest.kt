package com.elsavo.photosync.settings

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.UserSteps
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** I2: in Settings > Configure the user drags FTP above WebDAV; the action menu's send tab follows, also after a restart. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConfigureOrderTest {
    @Test
    fun serviceDraggedAboveAnotherKeepsItsPlace() {
        val main = MainScreenSteps.start(linkedMapOf("Camera" to 2))
        val before = sendTab(main.get())
        println("send services before: $before")
        val expected = before.toMutableList().apply { remove("FTP"); add(indexOf("WebDAV"), "FTP") }
        assertNotEquals(before, expected)

        UserSteps.tap(main.get().window.decorView, "Settings")
        val settingsController = UserSteps.followStartedActivity(main.get())!!
        val settings = settingsController.get()
        main.pause().stop()
        UserSteps.tapSettingsRow(settings, "Configure")
        UserSteps.tap(settings.window.decorView, "Edit") // the edit toolbar's button
        drag(settings.findViewById(R.id.recyclerview), "FTP", above = "WebDAV")
        UserSteps.tap(settings.window.decorView, "Edit")
        settings.finish()
        settingsController.pause().stop().destroy()
        main.restart().resume()
        HostDevice.settle(2_000)
        assertEquals(expected, sendTab(main.get()))

        // the app's process ends and a new one starts: it opens the store from its files (as PhotoSyncApp.onCreate
        // does), and the launcher starts the app again
        main.pause().stop().destroy()
        HostDevice.settle(1_000)
        ObjectBox.boxStore.close()
        ObjectBox.init(RuntimeEnvironment.getApplication())
        val again = HostDevice.launch()
        HostDevice.settle(3_000)
        assertEquals(expected, sendTab(again.get()))
    }

    /** The services that the action menu's send tab offers for all photos, top to bottom; the menu is closed after. */
    private fun sendTab(main: Activity): List<String> {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = MainScreenSteps.started(main, ActionMenu::class.java)
        MainScreenSteps.tap(menu.get(), "All photos and videos")
        val listed = MainScreenSteps.texts(menu.get()).dropWhile { !it.startsWith("All photos and videos") }.drop(1)
        menu.get().finish()
        menu.pause().stop().destroy()
        HostDevice.settle(500)
        return listed
    }

    /**
     * A finger on the drag handle of the row [title], moved up in small steps until the row lies above the row [above],
     * then lifted: the touch events go to the list as the screen hands them on, so the handle's own touch listener
     * starts the drag (ConfigureFragment.requestDrag, ItemTouchHelper.startDrag) and the ItemTouchHelper that
     * ConfigureFragment attached moves the row (PreferenceDragCallback.onMove) and stores the order when it is let go
     * (clearView -> onRowClear). Between two moves a frame passes, in which the list lays out its rows again.
     */
    private fun drag(list: RecyclerView, title: String, above: String) {
        frame(list)
        val row = rowView(list, title)
        val handle = row.findViewById<View>(R.id.drag_handle)
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] - origin[0] + handle.width / 2f
        var y = at[1] - origin[1] + handle.height / 2f
        val end = y - (row.top - rowView(list, above).top) - row.height / 4f
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        frame(list)
        while (y > end) {
            y = maxOf(end, y - 8f)
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            frame(list)
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        HostDevice.settle(1_000)
        println("Configure after the drag: " + HostDevice.visibleTexts(list).map { it.second })
    }

    /** One frame of the screen: what is due runs, and the list lays out its rows where they moved. */
    private fun frame(list: RecyclerView) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
        if (list.isLayoutRequested || list.width == 0) {
            val (w, h) = if (list.width > 0) list.width to list.height else 1080 to 2400
            list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            list.layout(list.left, list.top, list.left + w, list.top + h)
        }
    }

    private fun rowView(list: RecyclerView, title: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(android.R.id.title)?.text?.toString() == title }
            ?: error("no row '$title' in Configure: " + HostDevice.visibleTexts(list).map { it.second })
}
