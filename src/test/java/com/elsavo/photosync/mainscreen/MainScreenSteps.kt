package com.elsavo.photosync.mainscreen

import android.app.Activity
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
}
