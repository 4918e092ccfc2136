package com.otaliastudios.cameraview

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.ByteArrayOutputStream

/**
 * Stand-in for the device's camera behind CameraView (the host has no camera hardware): opening the camera does
 * nothing, and a shutter press hands the view's listeners a picture result holding a small JPEG (640x480, one
 * colour), on the main thread, as CameraView does after a capture.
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
}
