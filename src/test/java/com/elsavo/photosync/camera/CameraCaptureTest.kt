package com.elsavo.photosync.camera

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.elsavo.photosync.mainscreen.MainScreenSteps
import com.elsavo.photosync.ftp.FtpHosts.answerForResult
import com.elsavo.photosync.ftp.FtpHosts.follow
import com.elsavo.photosync.ftp.FtpHosts.tap
import com.elsavo.photosync.ftp.FtpHosts.texts
import com.elsavo.photosync.ftp.FtpHosts.type
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.otaliastudios.cameraview.HostCameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** F1: the in-app camera screen, opened from the receive menu; the device's camera is the stand-in HostCameraView. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostCameraView::class, com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class CameraCaptureTest {

    @Test
    fun photoTakenOnTheCameraScreenLandsInTheLocalAlbum() {
        // as on a device, the public folders (DCIM) lie in the external storage root (Robolectric keeps them apart)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        // the system's documents provider, serving the device's primary storage (where the album's write access points)
        host.externalstorage.ExternalStorageProvider.mount("primary", Environment.getExternalStorageDirectory())
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(host.externalstorage.ExternalStorageProvider.AUTHORITY,
            org.robolectric.Robolectric.buildContentProvider(host.externalstorage.ExternalStorageProvider::class.java)
                .create(host.externalstorage.ExternalStorageProvider.info()).get())
        val main = FtpHosts.start()
        BillingHost.own(BillingHost.PREMIUM)
        main.get().findViewById<View>(R.id.sync_button).performClick()
        val menu = follow(main.get())!!.get()
        MainScreenSteps.tap(menu, "Receive")
        println("receive menu: ${texts(menu)}")
        MainScreenSteps.tap(menu, "Camera")
        val camera = follow(main.get(), 10_000) ?: follow(menu)!!
        println("camera screen: ${camera.get().javaClass.name} ${texts(camera.get())}")
        camera.get().findViewById<View>(R.id.settingsButton).performClick()
        val settings = follow(camera.get())!!.get()
        println("camera settings: ${texts(settings)}")
        // no target chosen yet: Start shooting gets the app's message and the settings stay open
        tap(settings, "Start shooting")
        val noTarget = FtpHosts.answerAlert(settings, "Cancel")
        assertEquals(settings.getString(R.string.camera_no_target_message), noTarget.getStringExtra("tmessage"))
        assertTrue(!settings.isFinishing)
        tap(settings, "Local target")
        answerForResult(settings) { picker ->
            tap(picker, "Camera (2)")
            // the album's write access, where the app asks for it: its alert, then the system's folder picker
            FtpHosts.grantDcimTree(picker)
            if (!picker.isFinishing) tap(picker, "Camera (2)")
            println("picker: finishing=${picker.isFinishing} ${org.robolectric.Shadows.shadowOf(picker).resultCode}")
        }
        println("camera settings after: ${texts(settings)}")
        settings.finish()
        HostDevice.settle(500)

        camera.get().findViewById<View>(R.id.shutter).performClick()
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        HostDevice.settle(15_000) { album.listFiles().orEmpty().any { it.name.startsWith("PhotoSync_") } }
        val taken = album.listFiles().orEmpty().filter { it.name.startsWith("PhotoSync_") }
        println("album: ${album.list()?.toList()}")
        assertEquals(1, taken.size)
        val rows = main.get().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DATA), MediaStore.MediaColumns.DATA + " = ?", arrayOf(taken[0].absolutePath), null)!!
            .use { it.count }
        assertEquals(1, rows)
    }
}
