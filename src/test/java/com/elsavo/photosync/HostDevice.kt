package com.elsavo.photosync

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * The host's part of starting the app under Robolectric, as a device would do it: the media provider with photos
 * in it, the permissions a user grants, and the launcher activity started from the manifest's launcher intent.
 * The Application itself is the real one that Robolectric creates from the manifest.
 */
object HostDevice {

    val MEDIA_PERMISSIONS = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )

    /** The permissions that a user grants at run time; the host grants the others at install. */
    val RUNTIME_PERMISSIONS = MEDIA_PERMISSIONS.toSet() + setOf(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.GET_ACCOUNTS,
    )

    /** Puts [count] small JPEG photos into each album (a folder under DCIM) and into the media provider. */
    fun addPhotos(albums: Map<String, Int>): List<File> {
        val app = RuntimeEnvironment.getApplication()
        val files = mutableListOf<File>()
        val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA)
        albums.entries.forEachIndexed { a, (album, count) ->
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album).apply { mkdirs() }
            for (i in 1..count) {
                val file = File(dir, "IMG_%04d.jpg".format(a * 100 + i))
                val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colors[(a + i) % colors.size]) }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.absolutePath) })
                files.add(file)
            }
        }
        return files
    }

    fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Starts the activity that the manifest names for the launcher intent, as the home screen would. */
    fun launch(): ActivityController<out Activity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * The user's answer to the app's permission prompt: the system's permission screen covers the activity, the
     * user grants what it asks for, and the activity gets the result and comes back. Returns the permissions asked
     * for, or null when the app asked for none.
     */
    private var answered: Any? = null

    fun answerPermissionPrompt(controller: ActivityController<out Activity>, grant: Boolean): List<String>? {
        val request = shadowOf(controller.get()).lastRequestedPermission ?: return null
        if (request === answered) return null
        answered = request
        controller.pause()
        if (grant) grant(*request.requestedPermissions)
        val results = request.requestedPermissions.map {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray()
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        controller.resume()
        return request.requestedPermissions.toList()
    }

    /** Opens the album drawer, as the user's swipe from the left edge does. */
    fun openAlbumDrawer(activity: Activity) {
        activity.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)
            .openDrawer(androidx.core.view.GravityCompat.START, false)
        settle(1_000)
    }

    /** The texts in the album drawer's list, scrolled through from top to bottom as the user would. */
    fun albumDrawerTexts(activity: Activity): List<String> {
        val sidebar = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.albumsidebar)?.view ?: return emptyList()
        val list = sidebar.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        val texts = LinkedHashSet<String>()
        for (i in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(i)
            settle(100)
            visibleTexts(list).forEach { texts.add(it.second) }
        }
        list.scrollToPosition(0)
        settle(100)
        return texts.toList()
    }

    private val uncaught = java.util.concurrent.ConcurrentLinkedQueue<Pair<Thread, Throwable>>()

    /** The host's handler of exceptions that no code of the app caught, on any thread: it keeps them for the test. */
    val uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, e ->
        System.err.println("Uncaught exception on thread " + thread.name + ":")
        e.printStackTrace()
        uncaught.add(thread to e)
    }

    /** Fails the test with the first exception that reached no handler (where a device ends the app). */
    fun failOnUncaught() {
        val (thread, e) = uncaught.poll() ?: return
        uncaught.clear()
        throw AssertionError("Uncaught exception on thread " + thread.name + ": " + e, e)
    }

    /** The network that the system reports to the app: a NetworkCapabilities.TRANSPORT_* (Wi-Fi, cellular), or null: none. */
    fun setNetwork(transport: Int?) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: org.robolectric.shadows.ShadowNetwork.newInstance(1)
        if (transport == null) {
            shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        } else {
            val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(network, capabilities)
        }
        settle(300)
    }

    private val NEVER: () -> Boolean = { false }

    /** Runs the main looper and lets background work finish until [done] holds or [timeoutMs] pass. */
    fun settle(timeoutMs: Long = 10_000, done: () -> Boolean = NEVER) {
        // a wait for a condition gets twice its limit: CI's machine (2 cores, three test JVMs) is much slower than this one
        val end = System.currentTimeMillis() + if (done === NEVER) timeoutMs else 2 * timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idle()
            failOnUncaught()
            if (done()) return
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    /** The texts on screen: each visible TextView with its id, in layout order. */
    fun visibleTexts(root: View): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) {
                val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("?") else "-"
                out.add(id to view.text.toString())
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The item count of each list on screen, by the list's id. */
    fun listCounts(root: View): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        fun walk(view: View) {
            if (view is androidx.recyclerview.widget.RecyclerView) {
                val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("?") else "-"
                out.add(id to (view.adapter?.itemCount ?: 0))
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun screenshot(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
