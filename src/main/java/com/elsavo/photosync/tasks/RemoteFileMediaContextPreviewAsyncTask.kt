/*
 * Loads a full-screen preview bitmap for a remote file on a background task, downloading it first
 * when the cached preview file is missing or empty. doInBackground blocks on a latch until the
 * transfer client reports success or failure, and relays download progress to a weakly held
 * progress bar through publishProgress. It then decodes the cached file with growing downsampling
 * until a decode succeeds, may build thumbnails from the result, and falls back to the stored
 * thumbnail when no preview file exists. onPostExecute hands the bitmap to the optional callback
 * and, when it is non-null, to the weakly held image view, hiding the placeholder.
 */
package com.elsavo.photosync.tasks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.RemoteFilePreviewCache
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RemoteFileMediaContextPreviewAsyncTask(private val client: AbstractPhotoSyncTransferClient,
                                             imageView: ImageView?,
                                             val placeholder: View?,
                                             progress: RoundCornerProgressBar?,
                                             taskname: String)
    : CoroutinesAsyncTask<RemoteFile, Long, Bitmap>(taskname) {

    private val networkScope = CoroutineScope(Dispatchers.IO);
    private val defaultScope = CoroutineScope(Dispatchers.Default);
    /**
     * Background code touches the progress bar only through launches on this main-thread scope.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main);
    /**
     * Set only by the secondary constructor; doInBackground falls back to it when no file is
     * passed to execute.
     */
    private var remoteFile: RemoteFile? = null;
    private var callback: DisplayImageTaskCallback? = null

    /** The preview of [file] through the download client, handed to [callback] instead of a view. */
    constructor(file: RemoteFile, callback: DisplayImageTaskCallback) :
            this(PhotoSyncApp.getDownloadClient()!!, null, null, null, "remoteFileMediaContextPreview") {
        this.remoteFile = file
        this.callback = callback
    }
    /**
     * Weak references keep the task from holding views alive; get() can return null, so every use
     * is null-safe.
     */
    private val imageViewReference: WeakReference<ImageView?> = WeakReference<ImageView?>(imageView)
    private val progressBarReference: WeakReference<RoundCornerProgressBar?> = WeakReference<RoundCornerProgressBar?>(progress)

    override fun onPreExecute() {
    }

    override fun onCancelled(bitmap: Bitmap?) {
        val progressBar = progressBarReference.get()
        progressBar?.visibility = View.INVISIBLE
    }

    override fun onProgressUpdate(vararg values: Long?) {
        // Expects exactly the pair sent by publishProgress(downloaded, total); a zero or missing
        // total skips the update.
        val progress = values[0]
        val progressMax = values[1]
        if (progress != null && progressMax != null && progressMax > 0) {
            // For example, 512 of 2048 bytes gives 0.25, so the bar is set to 25f on its 0–100
            // scale.
            val progressValue = (progress * 1.0 / (progressMax * 1.0))
            val progressBar = progressBarReference.get()
            progressBar?.progress = Math.round(100 * progressValue).toFloat()
        }
    }

    override fun doInBackground(vararg params: RemoteFile?): Bitmap? {
        // An explicit parameter wins over the constructor's file; with neither, the task yields
        // null.
        val file: RemoteFile = params.getOrNull(0) ?: remoteFile ?: return null
        var image: Bitmap? = null;

        // Call Server to download Preview, if there is no cached preview already

        // If File preview doesn't exist or is empty, try to download it
        val absoluteDestinationPath: File? = RemoteFilePreviewCache.getFullScreenPreviewPath(file)
        // Downloads only when the cache has no usable preview, so a non-empty cached file is
        // reused without any network call.
        if (absoluteDestinationPath == null || !absoluteDestinationPath.exists() || absoluteDestinationPath.length() <= 0) {
            uiScope.launch {
                val progressBar = progressBarReference.get()
                progressBar?.progress = 0f
                progressBar?.visibility = View.VISIBLE
            }

            // createFullScreenPreview reports through callbacks, so the latch turns it into a
            // blocking step; success and failure both release it, and the file check below decides
            // what happened.
            val latch = CountDownLatch(1)
            client.createFullScreenPreview(file, object : AbstractPhotoSyncTransferClient.CreateFullScreenPreviewListener {
                override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                    latch.countDown()
                }

                override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
                    latch.countDown()
                }

                override fun onFileDownloadProgress(f: RemoteFile, downloaded: Long, total: Long) {
                    // Progress is no longer published once the task is cancelled.
                    if (!this@RemoteFileMediaContextPreviewAsyncTask.isCancelled) {
                        this@RemoteFileMediaContextPreviewAsyncTask.publishProgress(downloaded, total)
                    }
                }
            }, this)
            try {
                // If the wait is interrupted, execution falls through to the cancellation check
                // and the file check as if the download had ended.
                latch.await()
            } catch (ex: InterruptedException) {
            }
            uiScope.launch {
                val progressBar = progressBarReference.get()
                progressBar?.visibility = View.INVISIBLE
            }
        }

        // Cancellation is checked between every costly step so a cancelled task stops early and
        // returns null.
        if (isCancelled) return null;

        // Only non-XMP image files are decoded; for anything else the result stays null.
        if (file.isImage() && !file.isXMP) {
            val fileToOpen: File = RemoteFilePreviewCache.getFullScreenPreviewPath(file)
            // Now check if file exists, otherwise show the thumbnail
            if (fileToOpen.exists() && fileToOpen.length() > 0) {
                if (isCancelled) return null;
                // Show full screen preview
                image = decodeSampledBitmapFromFile(fileToOpen.absolutePath, 1280, 1280, 1);

                if (isCancelled) return null;
                if (image == null) image = decodeSampledBitmapFromFile(fileToOpen.absolutePath, 1280, 1280, 2)
                if (isCancelled) return null;
                if (image == null) image = decodeSampledBitmapFromFile(fileToOpen.absolutePath, 1280, 1280, 3)
                if (isCancelled) return null;
                if (image == null) image = decodeSampledBitmapFromFile(fileToOpen.absolutePath, 1280, 1280, 4)
                if (isCancelled) return null;
                if (image == null) image = decodeSampledBitmapFromFile(fileToOpen.absolutePath, 1280, 1280, 5)
                if (isCancelled) return null;
                if (image == null) image = decodeSampledBitmapFromFile(fileToOpen.absolutePath, 1280, 1280, 6)
                if (isCancelled) return null;
                if (image == null) image = decodeSampledBitmapFromFile(fileToOpen.absolutePath, 1280, 1280, 7)
                if (isCancelled) return null;

                if (image != null) {
                    // Might create missing thumbnails at the same time
                    if (!file.hasCustomAspectThumbnail()) {
                        file.createAllThumbnailsFromBitmap(image);
                        // also let browser know we have generated thumbnails
                        val intent: Intent = Intent("com.elsavo.photosync.createdthumbs-broadcast")
                        PhotoSyncApp.appContext.sendBroadcast(intent);
                    }
                }
            } else {
                // No Preview available. So just get thumbnail and display that as place holder
                if (isCancelled) return null;
                // With no preview on disk, the custom-aspect thumbnail is shown instead and no
                // thumbnails are created.
                image = BitmapUtil.fromFile(file.getCustomAspectThumbnailPath().absolutePath);
            }
        }

        if (isCancelled) return null;
        return image;
    }

    override fun onPostExecute(result: Bitmap?) {
        // The callback runs even when the result is null; the view and the placeholder change only
        // for a non-null bitmap.
        callback?.onTaskCompleted(result)
        if (result != null) {
            val imageView = imageViewReference.get()
            imageView?.setImageBitmap(result);
            // Also hide the Placeholder
            placeholder?.visibility = View.INVISIBLE;
        }
    }

    /**
     * The first decode reads only the dimensions into options, which sets the sample size for the
     * real decode. An OutOfMemoryError is caught and yields null, which drives the caller's
     * retries.
     */
    private fun decodeSampledBitmapFromFile(filename: String, reqWidth: Int, reqHeight: Int, factor: Int): Bitmap? {
        var bmp: Bitmap? = null
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filename, options)
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)*factor

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            bmp = BitmapFactory.decodeFile(filename, options)
        } catch (er: OutOfMemoryError) {
            // Downsample couldn't help, exit
        }
        return bmp
    }

    private fun calculateInSampleSize(
            options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        // An image already within both bounds keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = options.outHeight / 2
            val halfWidth = options.outWidth / 2

            // Calculate the largest factor of 2 that maintains the
            // desired size
            // Requested image is a lot smaller than available. So continue to divide until we're down to needed size in both dimensions.
            while (halfHeight / inSampleSize>reqHeight &&
                    halfWidth / inSampleSize>reqWidth) {
                // Doubles while both halved dimensions, divided by the size, still exceed the
                // request. For 4000x3000 against 1280, the halves are 2000 and 1500: at 1 both
                // exceed, giving 2; at 2, 1500/2 = 750 does not, so 2 is returned.
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    companion object {
        val TAG = "RemoteFilePreviewAsyncTask";
    }
}
