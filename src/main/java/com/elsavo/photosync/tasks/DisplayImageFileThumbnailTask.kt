/*
 * Decodes a local image file into a thumbnail whose longer side is at least 320 pixels and shows
 * it in an ImageView. doInBackground retries the decode with ever coarser subsampling until one
 * attempt returns a bitmap. It then upscales any result whose longer side came out under 320.
 * onPostExecute hands that bitmap to the view, which is held only through a weak reference, so a
 * view that has since been collected gets nothing.
 */
package com.elsavo.photosync.tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import org.apache.log4j.Logger

class DisplayImageFileThumbnailTask(imv: ImageView, val file: File, taskname: String) : CoroutinesAsyncTask<Any, Void, Bitmap>(taskname) {

    private val imageViewReference = WeakReference(imv)

    override fun doInBackground(vararg params: Any): Bitmap? {
        var bitmap: Bitmap? = null
        // First try with a low sample factor, then increase it up to 15 and use what succeeds first
        bitmap = decodeSampledBitmapFromFile(file.absolutePath, 320, 320, 2)
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromFile(file.absolutePath, 320, 320, 3)
        }
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromFile(file.absolutePath, 320, 320, 6)
        }
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromFile(file.absolutePath, 320, 320, 9)
        }
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromFile(file.absolutePath, 320, 320, 12)
        }
        if (bitmap == null) {
            bitmap = decodeSampledBitmapFromFile(file.absolutePath, 320, 320, 15)
        }
        // Scale very small images
        if (bitmap != null) {
            var ratio = bitmap.width * 1.0f / (bitmap.height * 1.0f)
            var height: Int
            var width: Int
            // A square image has ratio 1.0 and takes the height branch, which gives the same
            // 320x320 result.
            if (ratio > 1.0) {
                // width is bigger than height
                if (bitmap.width < 320) {
                    width = 320
                    // Example: a 250x188 bitmap has a ratio of about 1.33, so it becomes 320 wide
                    // and 320 / 1.33 rounds to 241 high.
                    height = (width / ratio).roundToInt()
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                }
            } else {
                // height is bigger than width
                if (bitmap.height < 320) {
                    height = 320
                    width = (height * ratio).roundToInt()
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                }
            }
        }
        return bitmap
    }

    override fun onPostExecute(result: Bitmap?) {
        if (imageViewReference != null && result != null) {
            val imageView = imageViewReference.get()
            // get() returns null once the view has been garbage collected, and the bitmap is then
            // dropped.
            if (imageView != null) {
                imageView.setImageBitmap(result)
            }
        }
    }

    private fun decodeSampledBitmapFromFile(path: String, reqWidth: Int, reqHeight: Int, factor: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight) * factor

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            bitmap = BitmapFactory.decodeFile(path, options)
        } catch (e: OutOfMemoryError) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Error decoding remote file bitmap preview")
        }
        return bitmap
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight
                && halfWidth / inSampleSize > reqWidth
            ) {
                // Example: halves 2000 and 1500 stay above 320 at 1, 2 and 4, so the loop stops at
                // 8, where 1500 / 8 = 187.
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    companion object {
        private const val TAG = "DisplayImageTask"
    }
}
