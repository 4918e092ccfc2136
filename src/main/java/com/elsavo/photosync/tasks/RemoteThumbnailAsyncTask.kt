/*
 * Loads a thumbnail for a remote file through Glide on a background thread and puts it into an
 * ImageView that is held weakly. Every request is sized to 500, uses DiskCacheStrategy.ALL, and is
 * served only from cache when loadThumbnails is false. Grid cells on tablets keep their aspect
 * ratio, while all other cases are center-cropped. The remote file's input stream is closed
 * through RemoteInputStreamManager after a load attempt and also on cancel.
 */
package com.elsavo.photosync.tasks

import android.graphics.Bitmap
import android.widget.ImageView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.RemoteInputStreamManager

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

class RemoteThumbnailAsyncTask(imageView: ImageView, private val isGrid: Boolean, private val loadThumbnails: Boolean, private val taskname: String) : CoroutinesAsyncTask<RemoteFile?, Long, Bitmap?>(taskname) {
    private var remoteFile: RemoteFile? = null
    private val imageViewReference: WeakReference<ImageView?> = WeakReference(imageView)

    override fun doInBackground(vararg params: RemoteFile?): Bitmap? {
        var bitmap: Bitmap? = null
        if (this.isCancelled) {
            return null
        }

        // first() throws on an empty argument array, so at least one argument, possibly null, must
        // be passed.
        val remoteFile = params.first()
        if (remoteFile != null) {
            this.remoteFile = remoteFile
            if (isGrid) {
                if (PhotoSyncApp.isTablet) {
                    val future = GlideApp.with(PhotoSyncApp.getAppContext())
                            .asBitmap()
                            .load(remoteFile)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(500)
                            .onlyRetrieveFromCache(!loadThumbnails)
                            .submit()
                    // get() blocks this thread until Glide finishes. A failure, cancel or
                    // interrupt leaves the bitmap null, so onPostExecute sets nothing.
                    try {
                        bitmap = future.get()
                    } catch (e: CancellationException) {
                    } catch (e: ExecutionException) {
                    } catch (e: InterruptedException) {
                    }
                } else {
                    val future = GlideApp.with(PhotoSyncApp.getAppContext())
                            .asBitmap()
                            .load(remoteFile)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(500)
                            .onlyRetrieveFromCache(!loadThumbnails)
                            .centerCrop()
                            .submit()
                    try {
                        bitmap = future.get()
                    } catch (e: CancellationException) {
                    } catch (e: ExecutionException) {
                    } catch (e: InterruptedException) {
                    }
                }
            } else {
                val future = GlideApp.with(PhotoSyncApp.getAppContext())
                        .asBitmap()
                        .load(remoteFile)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(500)
                        .onlyRetrieveFromCache(!loadThumbnails)
                        .centerCrop()
                        .submit()
                try {
                    bitmap = future.get()
                } catch (e: CancellationException) {
                } catch (e: ExecutionException) {
                } catch (e: InterruptedException) {
                }
            }
            // The stream is closed after every load attempt, whether or not a bitmap came back.
            RemoteInputStreamManager.closeInputStream(remoteFile)
        }

        return bitmap
    }

    override fun onPostExecute(bitmap: Bitmap?) {
            if (bitmap != null) {
                val imageView = imageViewReference.get()
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap)
                }
            }
    }

    override fun onCancelled(bitmap: Bitmap?) {
        // This is null when the task was cancelled before doInBackground recorded the file, so no
        // stream is closed then.
        val remoteFile = this.remoteFile
        if (remoteFile != null) {
            RemoteInputStreamManager.closeInputStream(remoteFile)
        }
        super.onCancelled(bitmap)
    }

    companion object {
        val TAG = "RemoteThumbnailAsyncTask"
    }
}
