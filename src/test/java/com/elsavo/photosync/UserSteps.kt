package com.elsavo.photosync

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What a user does on the screens, for the tests of the Settings, media context and viewer jobs: start the app with
 * media access granted, tap a view by its text, and follow an activity that the app started.
 */
object UserSteps {

    /** Exceptions that ended a worker thread (the app's own handler would end the process). */
    val workerCrashes: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

    /** The README's start: photos in the albums, the launcher activity, every permission prompt answered with yes. */
    fun startWithMedia(albums: Map<String, Int>): ActivityController<out Activity> {
        // each test is a new start of the app's process: its process-wide tap times begin empty (the JVM keeps them)
        com.elsavo.photosync.listeners.ThrottleClickTime.data.clear()
        val recordCrash = Thread.UncaughtExceptionHandler { thread, e -> System.err.println("crash in $thread"); e.printStackTrace(); workerCrashes.add(e) }
        Thread.setDefaultUncaughtExceptionHandler(recordCrash)
        // as on a device, the public folders (DCIM) lie in the external storage root (Robolectric keeps them apart)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
            android.os.Environment.getExternalStoragePublicDirectory(null).toPath())
        HostDevice.addPhotos(albums)
        val controller = HostDevice.launch()
        Thread.setDefaultUncaughtExceptionHandler(recordCrash)
        HostDevice.settle(3_000)
        while (HostDevice.answerPermissionPrompt(controller, grant = true) != null) HostDevice.settle(2_000)
        HostDevice.settle(3_000)
        return controller
    }

    /** The visible view that shows [text] (a TextView, or a menu action with that title). */
    fun viewWithText(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text?.toString() == text) return root
        if (root.contentDescription?.toString() == text && root.isClickable) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the view that shows [text], or its nearest clickable parent, as a finger would. */
    fun tap(root: View, text: String) {
        var view: View? = viewWithText(root, text)
        assertNotNull("'$text' is on the screen: ${HostDevice.visibleTexts(root).map { it.second }}", view)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        pass(1_000)
    }

    /** Time passes on the device's clock as it does for a user between two taps; what was due meanwhile runs. */
    fun pass(ms: Long) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
        HostDevice.settle(ms)
    }

    /** The album grid of the main screen and the position of its first photo or video tile. */
    fun firstMediaTile(main: Activity): Pair<androidx.recyclerview.widget.RecyclerView, Int> {
        val content = (main as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.albumcontent)!!
        val grid = content.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        val adapter = grid.adapter as com.elsavo.photosync.adapters.AlbumContentAdapter
        val position = (0 until adapter.itemCount).first { adapter.getItemAt(it)?.isMedia == true }
        grid.scrollToPosition(position)
        pass(500)
        return grid to position
    }

    /** A finger on the tile at [position] of [list]: a tap, or held for a long press. */
    fun touchTile(list: androidx.recyclerview.widget.RecyclerView, position: Int, longPress: Boolean) {
        val tile = list.findViewHolderForAdapterPosition(position)!!.itemView
        val x = tile.left + tile.width / 2f
        val y = tile.top + tile.height / 2f
        val down = android.os.SystemClock.uptimeMillis()
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        val held = if (longPress) android.view.ViewConfiguration.getLongPressTimeout() + 200L else 50L
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(held))
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + held, android.view.MotionEvent.ACTION_UP, x, y, 0))
        pass(1_000)
    }

    /** Two quick taps in the middle of [view]. */
    fun doubleTap(view: View) {
        val x = view.width / 2f
        val y = view.height / 2f
        for (tap in 0..1) {
            val down = android.os.SystemClock.uptimeMillis()
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40))
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 40, android.view.MotionEvent.ACTION_UP, x, y, 0))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60))
        }
        pass(500)
    }

    /** The list of the settings screen on top, once it shows a row titled [title] (built in the background). */
    private fun settingsListWith(settings: Activity, title: String): Pair<androidx.recyclerview.widget.RecyclerView, Int> {
        for (wait in 1..40) {
            val top = (settings as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.settings)
                as androidx.preference.PreferenceFragmentCompat
            val list = top.listView
            val adapter = list.adapter as androidx.preference.PreferenceGroupAdapter
            val position = (0 until adapter.itemCount).firstOrNull { adapter.getItem(it)?.title?.toString() == title }
            if (position != null) return list to position
            pass(250)
        }
        val top = (settings as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.settings)!!
        throw AssertionError("'$title' is listed on ${top.javaClass.simpleName}: ${HostDevice.visibleTexts(top.requireView()).map { it.second }}")
    }

    /** Taps the row titled [title] of the settings list that is on top, scrolled to as the user would. */
    fun tapSettingsRow(settings: Activity, title: String) {
        val fragments = (settings as androidx.fragment.app.FragmentActivity).supportFragmentManager
        val before = fragments.backStackEntryCount
        for (attempt in 1..2) {
            val (list, position) = settingsListWith(settings, title)
            list.scrollToPosition(position)
            pass(1_500)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            pass(1_500)
            // the app drops a tap that comes within 1.2 s of the last one on that row; a user taps again
            if (fragments.backStackEntryCount != before || shadowOf(settings).peekNextStartedActivity() != null) return
        }
    }

    /** The summary under the row titled [title] of the settings list that is on top. */
    fun settingsRowSummary(settings: Activity, title: String): String? {
        val (list, position) = settingsListWith(settings, title)
        return (list.adapter as androidx.preference.PreferenceGroupAdapter).getItem(position)?.summary?.toString()
    }

    /** The dialog (or other screen) that [from] opened for a result: taps [button] there and hands its result back. */
    fun answer(from: Activity, button: String) {
        val screen = followStartedActivity(from)!!
        tap(screen.get().window.decorView, button)
        val result = shadowOf(screen.get())
        shadowOf(from).receiveResult(screen.intent, result.resultCode, result.resultIntent)
        pass(1_000)
    }

    /** The system's folder picker that [from] opened, answered as a user who picks [documentId] and allows access. */
    fun pickFolder(from: Activity, documentId: String): android.net.Uri {
        val picker = shadowOf(from).nextStartedActivity
        org.junit.Assert.assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker?.action)
        val tree = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree).addFlags(flags))
        pass(1_000)
        return tree
    }

    /** The next activity that [from] started, as the system starts it; null when none was started. */
    fun followStartedActivity(from: Activity): ActivityController<out Activity>? {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: return null
        val component = intent.component ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        HostDevice.settle(1_000)
        return controller
    }
}
