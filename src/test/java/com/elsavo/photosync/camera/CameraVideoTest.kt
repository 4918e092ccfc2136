package com.elsavo.photosync.camera

import android.provider.MediaStore
import android.view.View
import com.elsavo.photosync.BillingHost
import com.elsavo.photosync.HostDevice
import com.elsavo.photosync.R
import com.elsavo.photosync.ftp.FtpHosts
import com.otaliastudios.cameraview.HostCameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** F1, video mode: the camera screen's mode selection swiped to Video; the device's camera is the stand-in HostCameraView. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [HostCameraView::class, com.elsavo.photosync.webserver.HostMediaScannerShadow::class])
class CameraVideoTest {

    @Test
    fun videoRecordedOnTheCameraScreenLandsInTheLocalAlbum() {
        CameraSteps.deviceStorage()
        val main = FtpHosts.start()
        BillingHost.own(BillingHost.PREMIUM)
        val camera = CameraSteps.openCamera(main.get())
        val settings = CameraSteps.openSettings(camera.get()).get()
        CameraSteps.chooseLocalAlbum(settings)
        settings.finish()
        HostDevice.settle(500)

        // the mode selection swiped to Video: the screen names the mode and shows the video controls
        val screen = camera.get()
        CameraSteps.swipeModeTo(screen, "Video")
        assertEquals("Video", screen.findViewById<android.widget.TextView>(R.id.buttonTapPopup).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.topBarVideo).visibility)
        val indicator = screen.findViewById<View>(R.id.recordingIndicator)
        fun videos() = CameraSteps.album.listFiles().orEmpty().filter { it.name.startsWith("PhotoSync_") && it.name.endsWith(".mp4") }

        // shutter: the recording starts and its indicator shows; shutter again: it stops and the clip is queued
        screen.findViewById<View>(R.id.shutter).performClick()
        HostDevice.settle(5_000) { indicator.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, indicator.visibility)
        screen.findViewById<View>(R.id.shutter).performClick()
        HostDevice.settle(15_000) { videos().isNotEmpty() }
        assertEquals(View.INVISIBLE, indicator.visibility)
        // the preview button shows the recording's thumbnail
        val preview = screen.findViewById<android.widget.ImageView>(R.id.preview)
        HostDevice.settle(5_000) { preview.visibility == View.VISIBLE && preview.drawable != null }
        assertEquals(View.VISIBLE, preview.visibility)
        println("album: ${CameraSteps.album.list()?.toList()}")

        // the recording the camera wrote (the app's file) is in DCIM/Camera with the same bytes, and the media provider has its row
        val recorded = File(screen.filesDir, "camera").listFiles().orEmpty().single { it.name.endsWith(".mp4") }
        val video = videos().single()
        assertTrue(recorded.length() > 0)
        assertTrue(recorded.readBytes().contentEquals(video.readBytes()))
        val rows = screen.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DATA), MediaStore.MediaColumns.DATA + " = ?", arrayOf(video.absolutePath), null)!!
            .use { it.count }
        assertEquals(1, rows)
    }
}
