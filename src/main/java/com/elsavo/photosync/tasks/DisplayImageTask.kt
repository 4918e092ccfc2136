/*
 * Loads a MediaFile into an ImageView as a display-size bitmap. doInBackground picks a source by
 * media type: videos and RAW files go through the file's own getRawThumbnail, and everything else
 * is decoded from representation.filePath. Either way, increasingly coarse sampling factors are
 * tried until one yields a bitmap. The result is rescaled to 1600 on its longer side if that side
 * is over 1600 or under 320, rotated by the file's orientation, and set into the view in
 * onPostExecute if the weakly held view still exists.
 */
package com.elsavo.photosync.tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import org.apache.log4j.Logger

class DisplayImageTask(imv: ImageView, val file: MediaFile, taskname: String) : CoroutinesAsyncTask<Any, Void, Bitmap>(taskname) {

    private val imageViewReference = WeakReference(imv)

    override fun doInBackground(vararg params: Any): Bitmap? {
        var bitmap: Bitmap? = null
        val imageWidth = 1600
        val imageHeight = 1600

        // The last argument walks the same factors, 1 to 15, as the image branch below, stopping
        // at the first non-null thumbnail.
        if (file.isVideo() || file.isRAW()) {
            // Try with different sample sizes
            bitmap = file.getRawThumbnail(imageWidth, imageHeight, false, 1)
            if (bitmap == null) {
                bitmap = file.getRawThumbnail(imageWidth, imageHeight, false, 2)
            }
            if (bitmap == null) {
                bitmap = file.getRawThumbnail(imageWidth, imageHeight, false, 3)
            }
            if (bitmap == null) {
                bitmap = file.getRawThumbnail(imageWidth, imageHeight, false, 6)
            }
            if (bitmap == null) {
                bitmap = file.getRawThumbnail(imageWidth, imageHeight, false, 9)
            }
            if (bitmap == null) {
                bitmap = file.getRawThumbnail(imageWidth, imageHeight, false, 12)
            }
            if (bitmap == null) {
                bitmap = file.getRawThumbnail(imageWidth, imageHeight, false, 15)
            }
        } else {
            // First try with a low sample factor, then increase it up to 15 and use what succeeds first
            bitmap = decodeSampledBitmapFromFile(file.representation.filePath, imageWidth, imageHeight, 1)
            if (bitmap == null) {
                bitmap = decodeSampledBitmapFromFile(file.representation.filePath, imageWidth, imageHeight, 2)
            }
            if (bitmap == null) {
                bitmap = decodeSampledBitmapFromFile(file.representation.filePath, imageWidth, imageHeight, 3)
            }
            if (bitmap == null) {
                bitmap = decodeSampledBitmapFromFile(file.representation.filePath, imageWidth, imageHeight, 6)
            }
            if (bitmap == null) {
                bitmap = decodeSampledBitmapFromFile(file.representation.filePath, imageWidth, imageHeight, 9)
            }
            if (bitmap == null) {
                bitmap = decodeSampledBitmapFromFile(file.representation.filePath, imageWidth, imageHeight, 12)
            }
            if (bitmap == null) {
                bitmap = decodeSampledBitmapFromFile(file.representation.filePath, imageWidth, imageHeight, 15)
            }
        }
        // Scale the longer side to 1600 if the bitmap is too big or very small
        if (bitmap != null) {
            val ratio = bitmap.width * 1.0f / (bitmap.height * 1.0f)
            var height: Int
            var width: Int
            if (ratio > 1.0) {
                // width is bigger than height
                if (bitmap.width > imageWidth || bitmap.width < 320) {
                    width = imageWidth
                    height = (width / ratio).roundToInt()
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                }
            } else {
                // height is bigger than width
                if (bitmap.height > imageHeight || bitmap.height < 320) {
                    height = imageHeight
                    width = (height * ratio).roundToInt()
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                }
            }
        }
        // Rotation runs after scaling, so the size checks above use the unrotated width and
        // height.
        if (bitmap != null && file != null && file.orientation != 0) {
           bitmap = BitmapUtil.rotate(bitmap, file.orientation)
        }
        return bitmap
    }

    override fun onPostExecute(result: Bitmap?) {
        // A view released by the garbage collector yields null from get(), so the bitmap is
        // discarded.
        if (imageViewReference != null && result != null) {
            val imageView = imageViewReference.get()
            if (imageView != null) {
                imageView.setImageBitmap(result)
            }
        }
    }

    private fun decodeSampledBitmapFromFile(path: String?, reqWidth: Int, reqHeight: Int, factor: Int): Bitmap? {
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
                // Both halves must stay above the request. For 6000x4000 the halves 2000 and 3000
                // pass at 1, but 2000 / 2 = 1000 fails, so the result is 2.
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    companion object {
        private const val TAG = "DisplayImageTask"
    }
}
