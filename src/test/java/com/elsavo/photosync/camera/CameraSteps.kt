package com.elsavo.photosync.camera

import android.app.Activity
import android.os.Environment
import android.view.View
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.follow
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The in-app camera's steps that the camera tests share: the device's storage, the camera screen, its settings, the shutter. */
object CameraSteps {

    /** The device's storage as a phone has it: DCIM in the external storage root, served by the system's documents provider. */
    fun deviceStorage() {
        // as on a device, the public folders (DCIM) lie in the external storage root (Robolectric keeps them apart)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        // the system's documents provider, serving the device's primary storage (where the album's write access points)
        host.externalstorage.ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(host.externalstorage.ExternalStorageProvider.AUTHORITY,
            org.robolectric.Robolectric.buildContentProvider(host.externalstorage.ExternalStorageProvider::class.java)
                .create(host.externalstorage.ExternalStorageProvider.info()).get())
    }

    /** Receive > Camera on the main screen: the camera screen. */
    fun openCamera(main: Activity): ActivityController<out Activity> {
        main.findViewById<View>(R.id.sync_button).performClick()
        val menu = follow(main)!!.get()
        MainScreenSteps.tap(menu, "Receive")
        println("receive menu: ${texts(menu)}")
        MainScreenSteps.tap(menu, "Camera")
        val camera = follow(main, 10_000) ?: follow(menu)!!
        println("camera screen: ${camera.get().javaClass.name} ${texts(camera.get())}")
        return camera
    }

    /** The camera screen's settings button: the camera settings. */
    fun openSettings(camera: Activity): ActivityController<out Activity> {
        camera.findViewById<View>(R.id.settingsButton).performClick()
        val settings = follow(camera)!!
        println("camera settings: ${texts(settings.get())}")
        return settings
    }

    /** Local target > the Camera album (with the album's write access where the app asks for it). */
    fun chooseLocalAlbum(settings: Activity) {
        tap(settings, "Local target")
        answerForResult(settings) { picker ->
            tap(picker, "Camera (2)")
            // the album's write access, where the app asks for it: its alert, then the system's folder picker
            FtpHosts.grantDcimTree(picker)
            if (!picker.isFinishing) tap(picker, "Camera (2)")
            println("picker: finishing=${picker.isFinishing} ${org.robolectric.Shadows.shadowOf(picker).resultCode}")
        }
        println("camera settings after: ${texts(settings)}")
    }

    /**
     * A finger swipes the mode selection (the labels under the preview) to the left, one frame per step, and lets go;
     * the list snaps to the next label. Returns once the list rests with [label]'s row marked selected.
     */
    fun swipeModeTo(camera: Activity, label: String) {
        val modes = camera.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.modeSelection)
        fun frame() = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17))
        fun chosen() = modes.scrollState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE &&
            (0 until modes.childCount).map { modes.getChildAt(it).findViewById<android.widget.TextView>(R.id.textLabel) }
                .any { it.text.toString() == label && it.isSelected }
        val y = modes.height / 2f
        var x = modes.width * 0.8f
        val down = android.os.SystemClock.uptimeMillis()
        modes.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        while (x > modes.width * 0.2f) {
            frame()
            x -= modes.width / 20f
            modes.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y, 0))
        }
        modes.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0))
        val end = System.currentTimeMillis() + 20_000
        while (!chosen() && System.currentTimeMillis() < end) frame()
        println("mode selection: ${texts(camera)}")
    }

    /** The album where the camera's local target lies. */
    val album get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")

    /** The shutter; returns the photos that the local album holds once the new one is in. */
    fun shoot(camera: Activity): List<File> {
        fun taken() = album.listFiles().orEmpty().filter { it.name.startsWith("PhotoSync_") }
        val before = taken().size
        camera.findViewById<View>(R.id.shutter).performClick()
        HostDevice.settle(15_000) { taken().size > before }
        println("album: ${album.list()?.toList()}")
        return taken()
    }
}
