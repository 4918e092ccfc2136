package com.elsavo.photosync.smb

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.HostDevice
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What a user does on the settings screens: tap rows, type into fields, follow the screens the app opens. */
object SmbScreens {

    /** The activity that [from] started last, created and shown as Android would. */
    fun next(from: Activity): Activity {
        HostDevice.settle(500)
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started no activity")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        HostDevice.settle(1_000)
        return activity
    }

    private fun lists(root: View): List<RecyclerView> {
        val out = mutableListOf<RecyclerView>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is RecyclerView) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The row (list item) on screen that shows [text], scrolled to as a user would; waits up to [timeoutMs]. */
    fun row(activity: Activity, text: String, timeoutMs: Long = 10_000): View {
        var found: View? = null
        HostDevice.settle(timeoutMs) {
            for (list in lists(activity.window.decorView)) {
                for (pos in 0 until (list.adapter?.itemCount ?: 0)) {
                    list.scrollToPosition(pos)
                    HostDevice.settle(20)
                    for (i in 0 until list.childCount) {
                        val child = list.getChildAt(i)
                        if (HostDevice.visibleTexts(child).any { it.second == text }) {
                            found = child
                            return@settle true
                        }
                    }
                }
            }
            false
        }
        return found ?: error("no row \"$text\" on ${activity.javaClass.simpleName}: " +
            HostDevice.visibleTexts(activity.window.decorView).map { it.second })
    }

    /** A tap (touch down and up) on a row, a moment (more than the app's double-tap guard) after the last one. */
    fun tapRow(activity: Activity, text: String) {
        val row = row(activity, text)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1_300))
        val t = android.os.SystemClock.uptimeMillis()
        val x = row.width / 2f
        val y = row.height / 2f
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
        HostDevice.settle(1_000)
    }

    /** Types [value] into the text field of the row titled [title]. */
    fun type(activity: Activity, title: String, value: String) {
        val row = row(activity, title)
        val field = find(row) { it is EditText } as EditText
        field.requestFocus()
        field.setText(value)
        HostDevice.settle(100)
    }

    /** The visible view with text [text] (a button, a title) anywhere in the window. */
    fun tapText(activity: Activity, text: String) {
        var view: View? = null
        HostDevice.settle(10_000) {
            view = find(activity.window.decorView) { it is TextView && it.isShown && it.text.toString() == text }
            view != null
        }
        (view ?: error("no \"$text\" on screen: " + HostDevice.visibleTexts(activity.window.decorView).map { it.second }))
            .performClick()
        HostDevice.settle(1_000)
    }

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    fun texts(activity: Activity) = HostDevice.visibleTexts(activity.window.decorView).map { it.second }
}

/** The app's start with new photos, then an SMB configuration for [server]'s share "photos", typed and connected. */
object SmbSetup {
    /**
     * Starts the app with [albums], then Settings > Configure > SMB > Add new configuration: server, port, login,
     * password, domain and the share typed, then Connect. Returns the main screen and the settings screen (which then
     * shows the new configuration's settings).
     */
    fun startWithConfiguration(server: SambaServer, albums: Map<String, Int> = linkedMapOf("Camera" to 2), version: String? = null):
        Pair<org.robolectric.android.controller.ActivityController<out Activity>, org.robolectric.android.controller.ActivityController<out Activity>> {
        com.elsavo.photosync.BillingHost.installAddOn("com.elsavo.photosync.nas")
        com.elsavo.photosync.Screens.online()
        val main = com.elsavo.photosync.ftp.FtpHosts.start(albums)
        com.elsavo.photosync.Screens.online()
        val settings = com.elsavo.photosync.ftp.FtpHosts.openSettings(main.get())
        SmbScreens.tapRow(settings.get(), "Configure")
        SmbScreens.tapRow(settings.get(), "SMB")
        SmbScreens.tapRow(settings.get(), "Add new configuration")
        val connection = com.elsavo.photosync.ftp.FtpHosts.follow(settings.get())!!.get()
        SmbScreens.type(connection, "Server", "127.0.0.1")
        SmbScreens.type(connection, "Port", server.port.toString())
        SmbScreens.type(connection, "Login", SambaServer.USER)
        SmbScreens.type(connection, "Password", SambaServer.PASSWORD)
        SmbScreens.type(connection, "Domain", "WORKGROUP")
        SmbScreens.type(connection, "Directory", "photos")
        if (version != null) {
            // the version row opens the versions screen; the choice comes back with the Up button
            SmbScreens.tapRow(connection, "SMB version")
            SmbScreens.tapRow(connection, version)
            org.robolectric.Shadows.shadowOf(connection).clickMenuItem(android.R.id.home)
            HostDevice.settle(1_000)
        }
        SmbScreens.tapText(connection, "Connect")
        HostDevice.settle(20_000) { configuration()?.isConfigured == true }
        HostDevice.settle(5_000) { connection.isFinishing }
        settings.pause().resume()
        HostDevice.settle(2_000)
        return main to settings
    }

    /**
     * A finger's tap on the list item that shows [text] (the remote browser's rows read taps through a gesture
     * detector that confirms a single tap after the double-tap timeout): touch down and up, then the clock runs on.
     */
    fun tapItem(activity: Activity, text: String) {
        val view = com.elsavo.photosync.ftp.FtpHosts.reveal(activity, text)
            ?: error("no \"$text\" on screen: " + SmbScreens.texts(activity))
        com.elsavo.photosync.ftp.FtpHosts.touch(activity, view)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        HostDevice.settle(1_000)
    }

    /** The remote browser's list: the file of each row after the header, as the adapter shows it. */
    fun remoteRows(browser: Activity): List<String> {
        val list = browser.findViewById<RecyclerView>(com.elsavo.photosync.R.id.recycler_view)
        val adapter = list.adapter as com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
        return (1 until adapter.itemCount).map { adapter.getItem(it).filename }
    }

    /** A finger's tap on the remote browser's tile of [name] (on a phone the grid tiles of files show no name). */
    fun tapRemoteFile(browser: Activity, name: String) {
        val list = browser.findViewById<RecyclerView>(com.elsavo.photosync.R.id.recycler_view)
        val position = remoteRows(browser).indexOf(name) + 1
        check(position > 0) { "$name is not listed: " + remoteRows(browser) }
        list.scrollToPosition(position)
        HostDevice.settle(300)
        com.elsavo.photosync.ftp.FtpHosts.touch(browser, list.findViewHolderForAdapterPosition(position)!!.itemView)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        HostDevice.settle(1_000)
    }

    fun configuration(): com.elsavo.photosync.data.ServiceConfiguration? =
        com.elsavo.photosync.settings.AppPreferences.configurationsForService(
            com.elsavo.photosync.settings.AppPreferences.serviceWithName("smb")!!).firstOrNull { it.isConfigured }
}
