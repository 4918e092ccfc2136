/*
 * Loads a size-bounded thumbnail for a media file in the background and hands it to a callback.
 * doInBackground picks a source by Android version and file type, retries decoding with growing
 * sample factors until one yields a bitmap, rotates pre-R still images by their orientation, then
 * scales the result to fit maxWidth by maxHeight. The bitmap is kept in the field b rather than
 * returned, and onPostExecute reads that field on the UI thread to call onTaskCompleted.
 */
package com.elsavo.photosync.tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.os.AsyncTask
import android.os.Build
import android.util.Size
import android.widget.ImageView

import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile

import java.io.IOException
import java.lang.ref.WeakReference

import org.apache.log4j.Logger

/**
 * The view is held only through a weak reference, so a pending task does not keep it from being
 * collected; maxWidth and maxHeight bound the final bitmap in pixels.
 */
class DisplayImageTaskWithCallback(imv: ImageView, var file: MediaFile, var maxWidth: Float, var maxHeight: Float, var callback: DisplayImageTaskCallback?) // Store ImageView reference in the object
    : AsyncTask<Any, Void, Bitmap>() {
    private val imageViewReference: WeakReference<ImageView>
    /**
     * Shared between the background pass, which overwrites it at each stage, and onPostExecute,
     * which delivers it; it stays null when every load attempt fails.
     */
    private var b: Bitmap? = null

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg identifiers: Any): Bitmap? {
        var shouldRotate = false
        // Only still images with a 90 or 270 orientation are marked for rotation; videos and other
        // angles are kept as decoded.
        if ((file!!.orientation == 90 || file!!.orientation == 270) && !file!!.isVideo()) {
            shouldRotate = true
        }
        if (!file!!.isVideo() && !file!!.isRAW()) {
            // From Android R the content resolver builds the thumbnail at the requested size; an
            // IOException is logged and leaves b null, which skips scaling and the callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                b = try {
                    PhotoSyncApp.getContentResolver().loadThumbnail(
                        file!!.uri!!, Size(maxWidth.toInt(), maxHeight.toInt()), null)
                } catch (e: IOException) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo()
                            + "Error loading thumbnail")
                    null
                }
                // Thumbnails from the content resolver are not rotated here
                shouldRotate = false
            } else {
                // Before R the file is decoded from its path; without a path b stays null.
                val filePath = file!!.representation.filePath
                if (filePath != null) {
                    // Each attempt multiplies the computed sample size by a larger factor (1, 2,
                    // 3, 6, 9, 12, 15), so a decode that ran out of memory is retried at a coarser
                    // resolution until one returns a bitmap.
                    b = decodeSampledBitmapFromFile(filePath, maxHeight.toInt(), maxHeight.toInt(), 1)
                    if (b == null) {
                        b = decodeSampledBitmapFromFile(filePath, maxHeight.toInt(), maxHeight.toInt(), 2)
                    }
                    if (b == null) {
                        b = decodeSampledBitmapFromFile(filePath, maxHeight.toInt(), maxHeight.toInt(), 3)
                    }
                    if (b == null) {
                        b = decodeSampledBitmapFromFile(filePath, maxHeight.toInt(), maxHeight.toInt(), 6)
                    }
                    if (b == null) {
                        b = decodeSampledBitmapFromFile(filePath, maxHeight.toInt(), maxHeight.toInt(), 9)
                    }
                    if (b == null) {
                        b = decodeSampledBitmapFromFile(filePath, maxHeight.toInt(), maxHeight.toInt(), 12)
                    }
                    if (b == null) {
                        b = decodeSampledBitmapFromFile(filePath, maxHeight.toInt(), maxHeight.toInt(), 15)
                    }
                }
            }
        } else {
            // Videos and RAW files use getRawThumbnail with the same sequence of growing factors.
            b = file!!.getRawThumbnail(maxHeight.toInt(), maxHeight.toInt(), false, 1)
            if (b == null) {
                b = file!!.getRawThumbnail(maxHeight.toInt(), maxHeight.toInt(), false, 2)
            }
            if (b == null) {
                b = file!!.getRawThumbnail(maxHeight.toInt(), maxHeight.toInt(), false, 3)
            }
            if (b == null) {
                b = file!!.getRawThumbnail(maxHeight.toInt(), maxHeight.toInt(), false, 6)
            }
            if (b == null) {
                b = file!!.getRawThumbnail(maxHeight.toInt(), maxHeight.toInt(), false, 9)
            }
            if (b == null) {
                b = file!!.getRawThumbnail(maxHeight.toInt(), maxHeight.toInt(), false, 12)
            }
            if (b == null) {
                b = file!!.getRawThumbnail(maxHeight.toInt(), maxHeight.toInt(), false, 15)
            }
        }
        if (shouldRotate && b != null) {
            // Rotates by the file's own orientation value, which is 90 or 270 on this path.
            b = file?.let { b?.let { it1 -> BitmapUtil.rotate(it1, it.orientation) } }
        }
        // Scales the bitmap to fit inside maxWidth by maxHeight while keeping its width-to-height
        // ratio bitmapFactor.
        b?.let { b ->
            val bitmapFactor = b.width * 1.0f / (b.height * 1.0f)
            // Landscape pins the width to maxWidth, e.g. 400x200 with maxWidth 100 gives factor 2
            // and a 100x50 target.
            if (bitmapFactor > 1f) {
                val scaleMatrix = Matrix()
                val srcRect = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat())
                val dstRect = RectF(0f, 0f, maxWidth, maxWidth / bitmapFactor)
                scaleMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER)
                this.b = Bitmap.createBitmap(b, 0, 0, b.width, b.height, scaleMatrix, true)
            } else {
                // Portrait or square pins the width when the full-height width would exceed
                // maxWidth: factor 0.5, maxHeight 200, maxWidth 80 gives 100 > 80 and an 80x160
                // target.
                if (maxHeight * bitmapFactor > maxWidth) {
                    val scaleMatrix = Matrix()
                    val srcRect = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat())
                    val dstRect = RectF(0f, 0f, maxWidth, maxWidth / bitmapFactor)
                    scaleMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER)
                    this.b = Bitmap.createBitmap(b, 0, 0, b.width, b.height, scaleMatrix, true)
                } else {
                    // Otherwise the height is pinned: factor 0.5, maxHeight 200, maxWidth 100
                    // gives a 100x200 target.
                    val scaleMatrix = Matrix()
                    val srcRect = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat())
                    val dstRect = RectF(0f, 0f, bitmapFactor * maxHeight, maxHeight)
                    scaleMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER)
                    this.b = Bitmap.createBitmap(b, 0, 0, b.width, b.height, scaleMatrix, true)
                }
            }
        }
        // The result travels in b, not in this return value.
        return null
    }

    /**
     * Hands the loaded bitmap to the callback on the UI thread.
     *
     * @param bitmap resulting bitmap (not used).
     */
    @Deprecated("Deprecated in Java")
    override fun onPostExecute(bitmap: Bitmap?) {
        // No callback runs when every load attempt left b null.
        if (imageViewReference == null || b == null) {
            return
        }
        if (callback != null && b != null) {
            callback!!.onTaskCompleted(b!!)
        }
    }

    companion object {
        private const val TAG = "DisplayImageTask"
    }

    // Generic decoding method
    private fun decodeSampledBitmapFromFile(path: String,
                                            reqWidth: Int, reqHeight: Int, degrees: Int): Bitmap? {
        // Decodes in two passes, bounds only and then pixels with the computed sample size times
        // the caller's factor; an OutOfMemoryError is logged and turned into null so the caller
        // can retry with a larger factor.
        var bitmap: Bitmap?
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight) * degrees


            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            bitmap = BitmapFactory.decodeFile(path, options)
        } catch (ome: OutOfMemoryError) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo()
                    + "Error decoding remote file bitmap preview")
            return null
        }
        return bitmap
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request, or 1
     * for images already within it; 4000x3000 asked for 500x500 has halves 2000x1500, doubles to 2
     * and then 4, and stops because 1500/4 = 375 is not above 500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options,
                                      reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight
                    && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    init {
        imageViewReference = WeakReference(imv)
    }
}
