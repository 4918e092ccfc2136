/*
 * Captures the window's decor view into an ARGB_8888 bitmap on the main thread and passes the
 * result to a listener. The latest successful capture is kept in image and shared across calls.
 */
package com.elsavo.photosync.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Window
import com.elsavo.photosync.PhotoSyncApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

object Screenshot {
    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    private val uiScope = CoroutineScope(Dispatchers.Main)
    val TAG = "Screenshot"

    /**
     * Not cleared between calls, so if a capture is skipped because the view has zero size, or if
     * it fails, the listener gets the previous capture, or null if none ever succeeded.
     */
    var image: Bitmap? = null
    fun takeImage(window: Window, listener: ScreenshotListener?) {
        // Drawing the decor view touches its views (drawables invalidate them), so it runs on the main thread.
        uiScope.launch {
            val view = window.decorView
            // A view that has not been laid out has zero width or height, and createBitmap rejects
            // those sizes, so the capture is skipped.
            if (view.width > 0 && view.height > 0) {
                // Render the decor view into a bitmap
                try {
                    val bitmap = Bitmap.createBitmap(
                        view.width, view.height, Bitmap.Config.ARGB_8888
                    )
                    if (bitmap != null) {
                        val canvas = Canvas(bitmap)
                        view.draw(canvas)
                        image = bitmap
                    }
                } catch (e: NullPointerException) {
                    val logger = Logger.getLogger(Screenshot.TAG)
                    logger.error(
                        PhotoSyncApp.getLogInfo() +
                                PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Can't take screenshot: "
                                )
                    )
                } catch (e: Exception) {
                    val logger = Logger.getLogger(Screenshot.TAG)
                    logger.error(
                        PhotoSyncApp.getLogInfo() +
                                PhotoSyncApp
                                    .getExceptionMessage(e, "Can't take screenshot: ")
                    )
                }
            }
            listener?.onCompleted(image)
        }
    }
}
