package com.elsavo.photosync.webdav

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What a user does on the WebDAV jobs' screens: start the app, open screens, tap rows and buttons, type. */
object WebDavUser {

    /** The app from its launcher with photos on the device and media access granted. */
    fun startApp(albums: Map<String, Int> = linkedMapOf("Camera" to 2)): Activity {
        HostDevice.addPhotos(albums)
        val controller = HostDevice.launch()
        HostDevice.settle(3_000)
        while (HostDevice.answerPermissionPrompt(controller, grant = true) != null) HostDevice.settle(2_000)
        HostDevice.settle(2_000)
        return controller.get()
    }

    /** The app's settings, as its settings button opens them. */
    fun openSettings(): Activity = show(Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java))

    fun show(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        HostDevice.settle(1_500)
        return activity
    }

    /** The screen that the app started last (the system shows it over the current one). */
    fun next(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun followNext(): Activity = show(next() ?: error("no screen was started"))

    /** Waits for the app to start a screen of the given class and returns its intent. */
    fun awaitStarted(className: String, timeoutMs: Long = 20_000): Intent {
        var found: Intent? = null
        HostDevice.settle(timeoutMs) {
            var intent = next()
            while (intent != null && intent.component?.className != className) {
                println("started: " + intent.component?.className)
                intent = next()
            }
            found = intent
            found != null
        }
        return found ?: error("$className was not started")
    }

    fun views(root: View): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The visible text view with this text (the topmost screen's), scrolling the lists on screen until it shows. */
    fun find(activity: Activity, text: String, timeoutMs: Long = 5_000): TextView {
        val root = activity.window.decorView
        fun match(v: View) = views(v).filterIsInstance<TextView>().lastOrNull { it.text.toString() == text && it.isShown }
        var result: TextView? = null
        HostDevice.settle(timeoutMs) {
            result = match(root)
            if (result == null) for (list in views(root).filterIsInstance<RecyclerView>().reversed()) {
                for (i in 0 until (list.adapter?.itemCount ?: 0)) {
                    list.scrollToPosition(i)
                    HostDevice.settle(50)
                    result = match(list)
                    if (result != null) break
                }
                if (result != null) break
            }
            result != null
        }
        return result ?: error("\"$text\" is not on screen: " + HostDevice.visibleTexts(root).map { it.second } +
            " fragments " + (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.fragments?.map { it.javaClass.simpleName + ":" + it.isVisible } +
            " lists " + HostDevice.listCounts(root))
    }

    /** Taps the row or button that shows this text with a finger, a moment after the last tap. */
    fun tap(activity: Activity, text: String) {
        val view = find(activity, text)
        println("tap \"$text\" in ${activity.javaClass.simpleName}")
        touch(view)
        HostDevice.settle(1_500)
    }

    fun touch(view: View) {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2))
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val t = android.os.SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        HostDevice.settle(100)
        view.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Types into the text field of the settings row titled [title]. */
    fun type(activity: Activity, title: String, value: String) {
        var row: View = find(activity, title)
        while (row.parent !is RecyclerView) row = row.parent as View
        val field = views(row).filterIsInstance<EditText>().first()
        field.requestFocus()
        field.setText(value)
        field.clearFocus()
        HostDevice.settle(300)
    }

    /** Flips the switch of the settings row titled [title] with a finger. */
    fun toggle(activity: Activity, title: String) {
        var row: View = find(activity, title)
        while (row.parent !is RecyclerView) row = row.parent as View
        val switch = views(row).filterIsInstance<android.widget.CompoundButton>().first()
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        HostDevice.settle(300)
    }

    /** The message of the app's alert (HUDAlertDialog) started last. */
    fun alertMessage(timeoutMs: Long = 30_000): String =
        awaitStarted("com.elsavo.photosync.activities.HUDAlertDialog", timeoutMs).getStringExtra("tmessage") ?: ""

    /**
     * Settings -> Configure -> [service] -> Add new configuration: the connection screen, filled in (Use SSL switched
     * on with [ssl]).
     */
    fun connectionScreen(host: String, port: Int, user: String = "alice", password: String = "secret1",
                         directory: String = "basic", ssl: Boolean = false, service: String = "WebDAV"): Activity {
        com.elsavo.photosync.BillingHost.installAddOn("com.elsavo.photosync.nas")
        val settings = openSettings()
        tap(settings, "Configure")
        tap(settings, service)
        tap(settings, "Add new configuration")
        val connection = show(awaitStarted("com.elsavo.photosync.settings.SettingsActivity"))
        type(connection, "Server", host)
        if (ssl) toggle(connection, "Use SSL")
        fill(connection, port, user, password, directory)
        return connection
    }

    private fun fill(connection: Activity, port: Int, user: String, password: String, directory: String) {
        type(connection, "Port", port.toString())
        type(connection, "Login", user)
        type(connection, "Password", password)
        type(connection, "Directory", directory)
    }

    /** The accounts of [service] in the app's store. */
    fun configurations(service: String = "WebDAV"): List<com.elsavo.photosync.data.ServiceConfiguration> =
        AppPreferences.serviceWithName(service)?.let { AppPreferences.configurationsForService(it) } ?: emptyList()

    /** Waits until an account of [service] is checked and stored; returns it. */
    fun awaitConfigured(service: String = "WebDAV"): com.elsavo.photosync.data.ServiceConfiguration {
        HostDevice.settle(20_000) { configurations(service).any { it.isConfigured } }
        return configurations(service).first { it.isConfigured }
    }

    /**
     * Settings (from the main screen) > Configure > [service] > Add new configuration: the account typed into the
     * connection screen, with the server 127.0.0.1 on [port]. Returns the settings screen and the connection screen.
     */
    fun openConnection(main: Activity, port: Int, service: String = "WebDAV", user: String = "alice", password: String = "secret1",
                       directory: String = "basic"): Pair<org.robolectric.android.controller.ActivityController<out Activity>, Activity> {
        com.elsavo.photosync.BillingHost.installAddOn("com.elsavo.photosync.nas")
        val settings = com.elsavo.photosync.ftp.FtpHosts.openSettings(main)
        tap(settings.get(), "Configure")
        tap(settings.get(), service)
        tap(settings.get(), "Add new configuration")
        val connection = com.elsavo.photosync.ftp.FtpHosts.follow(settings.get())!!.get()
        type(connection, "Server", "127.0.0.1")
        fill(connection, port, user, password, directory)
        return settings to connection
    }

    /**
     * [openConnection] for the account on [server], then Connect. Returns the settings screen, back on top with the
     * account's rows.
     */
    fun newAccount(main: Activity, server: ApacheDav, service: String = "WebDAV", user: String = "alice",
                   password: String = "secret1", directory: String = "basic"): org.robolectric.android.controller.ActivityController<out Activity> {
        val (settings, connection) = openConnection(main, server.httpPort, service, user, password, directory)
        tap(connection, "Connect")
        HostDevice.settle(20_000) { connection.isFinishing }
        settings.pause().resume()
        HostDevice.settle(2_000)
        return settings
    }
}
