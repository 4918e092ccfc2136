package com.otaliastudios.cameraview

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.AudioCodec
import com.otaliastudios.cameraview.controls.VideoCodec
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Stand-in for the device's camera behind CameraView (the host has no camera hardware): opening the camera does
 * nothing, and a shutter press hands the view's listeners a picture result holding a small JPEG (640x480, one
 * colour), on the main thread, as CameraView does after a capture. A video recording (takeVideo) tells the listeners
 * that it started; stopVideo writes the recorded clip into the given file (one second of ffmpeg's test pattern,
 * 160x120 mp4), then tells them the recording ended and hands them the video result, as CameraView does. The host has
 * no video decoder: the clip's size, length and middle frame are given to Robolectric's MediaMetadataRetriever, as the
 * device's decoder reads them (the app's thumbnail of the recording).
 */
@Implements(CameraView::class)
class HostCameraView : org.robolectric.shadows.ShadowViewGroup() {
    @field:RealObject
    lateinit var view: CameraView

    @Implementation
    fun open() {
    }

    @Implementation
    fun takePicture() {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val stub = PictureResult.Stub().apply {
            isSnapshot = false
            rotation = 0
            size = Size(640, 480)
            facing = Facing.BACK
            data = jpeg
            format = PictureFormat.JPEG
        }
        val result = PictureResult(stub)
        Handler(Looper.getMainLooper()).post { view.mListeners.toList().forEach { it.onPictureTaken(result) } }
    }

    /** The file of the recording under way, null when none is. */
    private var recording: File? = null

    @Implementation
    fun isTakingVideo(): Boolean = recording != null

    @Implementation
    fun takeVideo(file: File) {
        recording = file
        Handler(Looper.getMainLooper()).post { view.mListeners.toList().forEach { it.onVideoRecordingStart() } }
    }

    @Implementation
    fun stopVideo() {
        val file = recording ?: return
        recording = null
        val ffmpeg = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=15",
            "-pix_fmt", "yuv420p", file.absolutePath).inheritIO().start()
        check(ffmpeg.waitFor() == 0) { "ffmpeg wrote no clip to $file" }
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        ShadowMediaMetadataRetriever.addFrame(file.absolutePath, 500_000L,
            Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) })
        val stub = VideoResult.Stub().apply {
            isSnapshot = false
            rotation = 0
            size = Size(160, 120)
            this.file = file
            facing = Facing.BACK
            videoCodec = VideoCodec.DEVICE_DEFAULT
            audio = Audio.OFF
            audioCodec = AudioCodec.DEVICE_DEFAULT
            endReason = VideoResult.REASON_USER
            videoFrameRate = 15
        }
        val result = VideoResult(stub)
        Handler(Looper.getMainLooper()).post {
            view.mListeners.toList().forEach { it.onVideoRecordingEnd() }
            view.mListeners.toList().forEach { it.onVideoTaken(result) }
        }
    }
}
