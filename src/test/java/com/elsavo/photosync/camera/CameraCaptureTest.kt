/*
 * Tests the in-app camera screen, with the camera replaced by a host shadow. The test opens the
 * camera and its settings. Start shooting without a target shows an alert and leaves the settings
 * open. After a local album is chosen and the settings are closed, one shot produces one file, and
 * the test finds that file's path in MediaStore.
 */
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
        CameraSteps.deviceStorage()
        val main = FtpHosts.start()
        BillingHost.own(BillingHost.PREMIUM)
        val camera = CameraSteps.openCamera(main.get())
        val settings = CameraSteps.openSettings(camera.get()).get()
        // no target chosen yet: Start shooting gets the app's message and the settings stay open
        tap(settings, "Start shooting")
        // Cancel closes the alert. The intent that answerAlert returns carries the alert's text in
        // its tmessage extra, and the next line compares that text with the app's string.
        val noTarget = FtpHosts.answerAlert(settings, "Cancel")
        assertEquals(settings.getString(R.string.camera_no_target_message), noTarget.getStringExtra("tmessage"))
        assertTrue(!settings.isFinishing)
        // A local album has to be the target before the settings close, or shooting has nowhere to
        // save.
        CameraSteps.chooseLocalAlbum(settings)
        settings.finish()
        HostDevice.settle(500)

        // Returns the files written by the shot; one shot must give exactly one file.
        val taken = CameraSteps.shoot(camera.get())
        assertEquals(1, taken.size)
        // Queries MediaStore's DATA column for the photo's absolute path; the cursor is closed
        // after counting. One row means the photo was added to the device's media index.
        val rows = main.get().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DATA), MediaStore.MediaColumns.DATA + " = ?", arrayOf(taken[0].absolutePath), null)!!
            .use { it.count }
        assertEquals(1, rows)
    }
}
