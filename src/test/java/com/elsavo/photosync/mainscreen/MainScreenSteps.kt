package com.elsavo.photosync.mainscreen

import android.app.Activity
import android.content.ContentValues
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elsavo.photosync.HostDevice
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the user does on the main screen, for the main-screen tests: start, tap, read. */
object MainScreenSteps {

    /** The app's start from its launcher with photos in the given albums, media access granted as the user would. */
    fun start(albums: Map<String, Int>): ActivityController<out Activity> {
        HostDevice.addPhotos(albums)
        val controller = HostDevice.launch()
        HostDevice.settle(3_000)
        while (HostDevice.answerPermissionPrompt(controller, grant = true) != null) HostDevice.settle(2_000)
        HostDevice.settle(15_000) { gridCount(controller.get()) >= albums.values.sum() }
        return controller
    }

    /** The number of media tiles in the album content grid. */
    fun gridCount(activity: Activity): Int {
        val content = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
            .findFragmentById(com.elsavo.photosync.R.id.albumcontent)?.view ?: return 0
        return HostDevice.listCounts(content).firstOrNull()?.second ?: 0
    }

    /** The activity that [from] started last of type [type], started as the system would start it. */
    fun <T : Activity> started(from: Activity, type: Class<T>): ActivityController<T> {
        val shadow = shadowOf(from)
        while (true) {
            val intent = shadow.nextStartedActivity ?: throw AssertionError("no " + type.simpleName + " was started")
            if (intent.component?.className == type.name) {
                val controller = Robolectric.buildActivity(type, intent).setup()
                HostDevice.settle(2_000)
                return controller
            }
        }
    }

    fun texts(activity: Activity): List<String> = HostDevice.visibleTexts(activity.window.decorView).map { it.second }

    /** Taps the item that shows [text] (a text starting with it): the text itself, or the nearest clickable view around it. */
    fun tap(activity: Activity, text: String) {
        val view = find(activity.window.decorView) { it is TextView && it.visibility == View.VISIBLE && it.text.toString().startsWith(text) }
            ?: throw AssertionError("no '" + text + "' on screen: " + texts(activity))
        var target: View = view
        while (!target.isClickable) {
            val parent = target.parent as? ViewGroup ?: break
            val clickable = find(parent) { it.isClickable }
            if (clickable != null) { target = clickable; break }
            target = parent
        }
        target.performClick()
        HostDevice.settle(2_000)
    }

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** Puts a file of the given type into an album folder under DCIM and into the media provider. */
    fun addFile(album: String, name: String, mime: String, bytes: ByteArray = ByteArray(2048) { it.toByte() }): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album).apply { mkdirs() }
        val file = File(dir, name).apply { writeBytes(bytes) }
        val uri = if (mime.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        RuntimeEnvironment.getApplication().contentResolver.insert(uri, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.absolutePath)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        })
        return file
    }

    fun grid(activity: Activity): RecyclerView = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
        .findFragmentById(com.elsavo.photosync.R.id.albumcontent)!!.requireView().findViewById(com.elsavo.photosync.R.id.recycler_view)

    private val fileName = Regex("^[A-Z]+_\\d+\\.\\w+$")

    /** The file names on the album's tiles, top to bottom. */
    fun tileNames(activity: Activity): List<String> =
        HostDevice.visibleTexts(grid(activity)).map { it.second }.filter { fileName.matches(it) }

    /** The album's status line ("5 items · 0 selected · 5 new"). */
    fun status(activity: Activity): String = texts(activity).first { it.contains(" selected") }

    /** Taps the tile that shows [name]: the finger goes down and up on it and the double-tap time passes. */
    fun tapTile(activity: Activity, name: String, taps: Int = 1) {
        val rv = grid(activity)
        val tile = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { child ->
            HostDevice.visibleTexts(child).any { it.second == name } } ?: throw AssertionError("no tile " + name + ": " + tileNames(activity))
        val x = tile.left + tile.width / 2f
        val y = tile.top + tile.height / 2f
        repeat(taps) {
            val t = SystemClock.uptimeMillis()
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        HostDevice.settle(500)
    }

    /** Opens the main screen's overflow menu and taps its item [item]. */
    fun overflow(activity: Activity, item: String) {
        activity.findViewById<View>(com.elsavo.photosync.R.id.overflow_menu_button).performClick()
        HostDevice.settle(300)
        tapMenu(item)
    }

    /** Taps the item [item] of the menu that is open (a popup). */
    fun tapMenu(item: String) {
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow ?: throw AssertionError("no menu open")
        val root = popup.contentView
        var view = find(root) { it is TextView && it.text.toString().startsWith(item) }
            ?: throw AssertionError("no '" + item + "' in the menu: " + HostDevice.visibleTexts(root).map { it.second })
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        HostDevice.settle(1_500)
    }
}
