package com.elsavo.photosync.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceGroupAdapter
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.Screens

/** Rows of the settings page on top, for the tests of the auto-transfer and settings screens. */
object SettingsRows {
    /** The row titled [title] on the settings page on top, once it is built, scrolled into view. */
    fun row(settings: Activity, title: String): View {
        repeat(40) {
            val list = Screens.page(settings).listView
            val adapter = list.adapter as PreferenceGroupAdapter
            val pos = (0 until adapter.itemCount).firstOrNull { adapter.getItem(it)?.title?.toString() == title }
            if (pos != null) {
                list.scrollToPosition(pos)
                HostDevice.settle(300)
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1080, 2400)
                list.findViewHolderForAdapterPosition(pos)?.let { return it.itemView }
            }
            HostDevice.settle(250)
        }
        error("no row '$title': " + Screens.entries(settings))
    }

    /** One tap on the row titled [title]. */
    fun tap(settings: Activity, title: String) {
        row(settings, title).performClick()
        HostDevice.settle(1_000)
    }

    /** The switch in [view]. */
    fun switchIn(view: View): CompoundButton = when (view) {
        is CompoundButton -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { switchIn(view.getChildAt(it)) }.getOrNull() }
        else -> error("no switch")
    }

    /** The Back key until [to] pages are left on the settings stack. */
    fun back(settings: Activity, to: Int) {
        val fragments = (settings as FragmentActivity).supportFragmentManager
        while (fragments.backStackEntryCount > to) {
            settings.onBackPressedDispatcher.onBackPressed()
            HostDevice.settle(800)
        }
    }
}
