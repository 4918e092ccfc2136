/*
 * Shows a full-screen preview of a remote file while its download runs in the background. The
 * background step asks the transfer client to create the preview and blocks until the client
 * reports success or failure, passing byte counts on to a progress text and bar. For images with
 * isXMP false, it then decodes the cached preview file into a bitmap, retrying with coarser
 * sampling until one decode succeeds. After that it may build thumbnails from the bitmap. Videos
 * are then handed to an outside viewer through a FileProvider URI, and image bitmaps are drawn
 * into the ImageView with Glide. The ViewSwitcher shows child 1 while work runs and child 0 once
 * it ends or is cancelled.
 */
package com.elsavo.photosync.tasks

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.FileProvider

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.formattedFileSize
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.RemoteFilePreviewCache
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.util.FileUtil

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class RemoteFilePreviewAsyncTask(private val client: AbstractPhotoSyncTransferClient, caller: AppCompatActivity, imageView: ImageView, progressText: TextView, progressBar: RoundCornerProgressBar, switcher: ViewSwitcher, menu: AppCompatImageButton?, taskname: String) : CoroutinesAsyncTask<RemoteFile?, Long, Bitmap?>(taskname) {
    /**
     * Set in doInBackground and read in onPostExecute to choose between the video and image paths;
     * stays null when the task is run with a null argument, which sends onPostExecute to its last
     * branch.
     */
    private var remoteFile: RemoteFile? = null
    /**
     * The image view, progress text and bar are held weakly, so get() can return null once the
     * screen is gone; every use checks for that.
     */
    private val imageViewReference: WeakReference<ImageView?> = WeakReference(imageView)
    private val progressTextReference: WeakReference<TextView?> = WeakReference(progressText)
    private val progressbarReference: WeakReference<RoundCornerProgressBar?> = WeakReference(progressBar)
    private val callingActivity: AppCompatActivity = caller
    private val viewSwitcher: ViewSwitcher = switcher
    private val optionsMenu: AppCompatImageButton? = menu

    override fun onPreExecute() {
        viewSwitcher.displayedChild = 1
    }

    override fun onCancelled(bitmap: Bitmap?) {
        viewSwitcher.displayedChild = 0
    }

    override fun doInBackground(vararg params: RemoteFile?): Bitmap? {
        var bitmap: Bitmap? = null
        val remoteFile: RemoteFile? = params[0]
        if (remoteFile != null) {
            this.remoteFile = remoteFile
            // A latch of one turns the listener callbacks into a blocking wait: either the success
            // or the failure callback releases it, so decoding below starts only after the
            // download has ended one way or the other. Progress callbacks do not count it down.
            val countDownLatch = CountDownLatch(1)
            client.createFullScreenPreview(remoteFile, object : AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener {
                override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                    countDownLatch.countDown()
                }

                override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
                    countDownLatch.countDown()
                }

                override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
                    // Progress stops being published once the task is cancelled, so the bar does
                    // not move after the user has backed out.
                    if (!this@RemoteFilePreviewAsyncTask.isCancelled) {
                        publishProgress(downloaded, total)
                    }
                }
            }, this)

            try {
                countDownLatch.await()
            } catch (e: InterruptedException) {
            }

            //Create bitmap from the preview file
            if (!this.isCancelled && remoteFile.isImage() && remoteFile.isXMP == false) {
                // This is the same cache path that onPostExecute hands to the video viewer.
                val previewPath = RemoteFilePreviewCache.getFullScreenPreviewPath(remoteFile)
                // If the preview file is missing or empty, the else branch below loads the custom
                // aspect thumbnail instead.
                if (previewPath.exists() && previewPath.length() > 0) {
                    if (this.isCancelled) {
                        return null
                    }

                    // Retry with increasing sample factors if decoding fails
                    bitmap = decodeSampledBitmapFromFile(previewPath.absolutePath, 1280, 1280, 1)
                    // A cancel check follows each decode attempt, so a cancel made during a slow
                    // decode stops the task before the next attempt or before thumbnails are
                    // created.
                    if (this.isCancelled) {
                        return null
                    }

                    if (bitmap == null) {
                        // Each retry multiplies the computed sample size by a larger factor. For a
                        // 6000x4000 preview the base size is 2, so factor 1 asks for 2 and factor
                        // 2 asks for 4. Smaller bitmaps make an OutOfMemoryError, and so a null
                        // result, less likely.
                        bitmap = decodeSampledBitmapFromFile(previewPath.absolutePath, 1280, 1280, 2)
                    }
                    if (this.isCancelled) {
                        return null
                    }

                    if (bitmap == null) {
                        bitmap = decodeSampledBitmapFromFile(previewPath.absolutePath, 1280, 1280, 3)
                    }
                    if (this.isCancelled) {
                        return null
                    }

                    if (bitmap == null) {
                        bitmap = decodeSampledBitmapFromFile(previewPath.absolutePath, 1280, 1280, 4)
                    }
                    if (this.isCancelled) {
                        return null
                    }

                    if (bitmap == null) {
                        bitmap = decodeSampledBitmapFromFile(previewPath.absolutePath, 1280, 1280, 5)
                    }
                    if (this.isCancelled) {
                        return null
                    }

                    if (bitmap == null) {
                        bitmap = decodeSampledBitmapFromFile(previewPath.absolutePath, 1280, 1280, 6)
                    }
                    if (this.isCancelled) {
                        return null
                    }

                    if (bitmap == null) {
                        bitmap = decodeSampledBitmapFromFile(previewPath.absolutePath, 1280, 1280, 7)
                    }
                    if (this.isCancelled) {
                        return null
                    }

                    //Create thumbnails if needed
                    if (bitmap != null && (!remoteFile.hasCustomAspectThumbnail())) {
                        // Thumbnails are built only from a bitmap that decoded and only when no
                        // custom aspect thumbnail exists. The broadcast then lets receivers in the
                        // app reload them.
                        remoteFile.createAllThumbnailsFromBitmap(bitmap)
                        val intent = Intent("com.elsavo.photosync.createdthumbs-broadcast")
                        PhotoSyncApp.getAppContext().sendBroadcast(intent)
                    }

                    if (this.isCancelled) {
                        return null
                    }
                } else if (!this.isCancelled) {
                    // This fallback runs only for images whose preview file is missing or empty.
                    bitmap = BitmapUtil.fromFile(remoteFile.getCustomAspectThumbnailPath().absolutePath)
                }
            }
        }

        // The result is null for a null argument, a cancel, a non-image, an XMP file, or when all
        // seven decode attempts fail.
        return bitmap
    }

    /**
     * The values arrive as the (downloaded, total) pair passed to publishProgress in the download
     * listener.
     */
    override fun onProgressUpdate(vararg values: Long?) {
        //Check that both values are present
        if (values[0] != null && values[1] != null) {
            val bytesWritten = values[0]!!.toLong()
            val fileSize = values[1]!!.toLong()
            // A zero or negative total is skipped, which also avoids dividing by zero.
            if (fileSize > 0) {
                val progress = bytesWritten * 1.0 / (fileSize * 1.0)
                // Example: 512000 of 2048000 bytes gives a progress of 0.25, a written size of
                // 512000 and a bar value of 25.
                val actualWritten = (fileSize * progress).roundToLong()

                // This keeps the progress child visible whenever updates arrive.
                if (viewSwitcher.displayedChild != 1) {
                    viewSwitcher.displayedChild = 1
                }

                if (progressTextReference != null) {
                    val progressText = progressTextReference.get()
                    if (progressText != null) {
                        progressText.text = String.format(resourceTranslation(R.string.download_progress), actualWritten.formattedFileSize(), fileSize.formattedFileSize())
                    }
                }
                if (progressbarReference != null) {
                    val progressBar = progressbarReference.get()
                    if (progressBar != null) {
                        progressBar.progress = (progress * 100).roundToInt().toFloat()
                    }
                }
            }
        }
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        viewSwitcher.displayedChild = 0
        // The options menu is enabled again whatever the outcome.
        optionsMenu?.isEnabled = true

        if (this.remoteFile != null) {
            if (this.remoteFile!!.isVideo()) {
                val intent = Intent(Intent.ACTION_VIEW)
                // The authority is the package name plus ".fileprovider". The read-permission flag
                // below lets the outside player open this content URI.
                val uri = FileProvider.getUriForFile(PhotoSyncApp.getAppContext(), PhotoSyncApp.getPackageName() + ".fileprovider", File(RemoteFilePreviewCache.getFullScreenPreviewPath(this.remoteFile!!).absolutePath))
                val type = FileUtil.mimetype(remoteFile!!.filename)
                intent.setDataAndType(uri, type)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // Try to start the file in a video player
                val packageManager: PackageManager = PhotoSyncApp.getAppContext().packageManager
                val activities = packageManager.queryIntentActivities(intent, 0)
                // The viewer is started only when at least one activity can handle the intent.
                // Otherwise nothing happens for the video.
                if (activities != null && activities.size != 0) {
                    callingActivity.startActivity(intent)
                }
            } else {
                val imageView = imageViewReference.get()
                if (bitmap != null && imageView != null) {

                    //we have a preview, show it
                    GlideApp.with(PhotoSyncApp.getAppContext())
                            .asBitmap()
                            .load(bitmap)
                            .into(imageView)
                }
            }
        } else {
            // This branch runs when no remote file was recorded. A bitmap is still shown if one
            // exists, although doInBackground returns null in that case.
            val imageView = imageViewReference.get()
            if (bitmap != null && imageView != null) {

                //we have a preview, show it
                GlideApp.with(PhotoSyncApp.getAppContext())
                        .asBitmap()
                        .load(bitmap)
                        .into(imageView)
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, and the second decodes pixels
     * with the derived sample size times factor. An OutOfMemoryError is caught and gives null,
     * which makes the caller retry with the next factor.
     */
    private fun decodeSampledBitmapFromFile(path: String, reqWidth: Int, reqHeight: Int, factor: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            var options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight) * factor

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            bitmap = BitmapFactory.decodeFile(path, options)
        } catch (e: OutOfMemoryError) {
        }

        return bitmap
    }

    /**
     * Returns the largest power of two for which both half-dimensions, divided by it, still exceed
     * the request. Example: 6000x4000 against 1280 gives halves 3000 and 2000; 1 passes the test
     * and doubles to 2; at 2 the halves are 1500 and 1000, and 1000 is not above 1280, so the
     * result is 2.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Images no bigger than the request in either dimension keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    companion object {
        val TAG = "RemoteFilePreviewAsyncTask"
    }
}
