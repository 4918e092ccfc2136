package com.elsavo.photosync

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.settings.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Working the app's screens as a user does, and the host's network state. */
object Screens {

    /** The device is on a Wi-Fi network with internet: the system reports it to the app's network callbacks. */
    fun online() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(100)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // the app registers its network callback off the main thread at its start: wait until it is there
        HostDevice.settle(10_000) { shadowOf(cm).networkCallbacks.toList().any { it.javaClass.name.startsWith("com.elsavo.photosync.") } }
        for (callback in shadowOf(cm).networkCallbacks.toList()) {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, caps)
        }
        HostDevice.settle(200)
    }

    /** The app from its launcher, media access granted, then its settings from the main screen's toolbar action. */
    fun startAndOpenSettings(): Activity {
        HostDevice.addPhotos(linkedMapOf("Camera" to 3, "Holidays" to 2))
        val main = HostDevice.launch()
        HostDevice.settle(2_000)
        while (HostDevice.answerPermissionPrompt(main, grant = true) != null) HostDevice.settle(1_000)
        online()
        UserSteps.tap(main.get().window.decorView, "Settings")
        return next(main.get()).also { check(it is SettingsActivity) { it.javaClass.name } }
    }

    /** The settings page on top. */
    fun page(activity: Activity): PreferenceFragmentCompat =
        (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>()
            .last { it.isAdded && it.id == R.id.settings }

    /** The titles of the entries on the settings page on top. */
    fun entries(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(group: PreferenceGroup) {
            for (i in 0 until group.preferenceCount) {
                val p = group.getPreference(i)
                if (p.isVisible) p.title?.let { out.add(it.toString()) }
                if (p is PreferenceGroup) walk(p)
            }
        }
        page(activity).preferenceScreen?.let { walk(it) }
        return out
    }

    /** Taps the entry with [key] on the settings page on top, scrolled into view. */
    fun tapEntry(activity: Activity, key: String) {
        val page = page(activity)
        val list = page.listView
        val adapter = list.adapter as androidx.preference.PreferenceGroupAdapter
        val pos = (0 until adapter.itemCount).first { adapter.getItem(it)?.key == key }
        list.scrollToPosition(pos)
        HostDevice.settle(300)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2400)
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        HostDevice.settle(1_000)
    }

    /** The activity that [from] started last, created and shown as the system would. */
    fun next(from: Activity): Activity {
        var intent = shadowOf(from).nextStartedActivity ?: error("nothing was started from ${from.javaClass.simpleName}")
        while (intent.component == null) {
            println("started without a component: $intent")
            intent = shadowOf(from).nextStartedActivity ?: error("nothing was started from ${from.javaClass.simpleName}")
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { HostDevice.settle(1_000) }
    }

    /** The user taps the button labelled [label] on [dialog]; its result goes back to [caller]. */
    fun answer(caller: Activity, dialog: Activity, label: String) {
        buttons(dialog.window.decorView).first { it.text.toString().equals(label, ignoreCase = true) }.performClick()
        HostDevice.settle(300)
        val started = shadowOf(caller).peekNextStartedActivityForResult()
        shadowOf(caller).receiveResult(started?.intent ?: dialog.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        HostDevice.settle(1_000)
    }

    fun texts(activity: Activity) = HostDevice.visibleTexts(activity.window.decorView).map { it.second }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> if (view.visibility == View.VISIBLE) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun lists(activity: Activity): List<RecyclerView> {
        fun walk(v: View): List<RecyclerView> = (if (v is RecyclerView) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList())
        return walk(activity.window.decorView)
    }

    /** The texts of each row of [list], as the rows show when scrolled into view. */
    fun rowTexts(list: RecyclerView): List<List<String>> {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { pos ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(pos))
            adapter.bindViewHolder(holder, pos)
            HostDevice.visibleTexts(holder.itemView).map { it.second }
        }
    }
}
