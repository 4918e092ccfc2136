package com.elsavo.photosync

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.widget.ImageView
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import java.lang.ref.WeakReference

class RemoteThumbnailTask(file: RemoteFile, imageView: ImageView?, isSquare: Boolean, position: Int, taskname: String) : CoroutinesAsyncTask<Any, Void, Boolean>(taskname) {

    var file: RemoteFile
    private var imageViewReference: WeakReference<ImageView>? = null
    var isSquare: Boolean
    var photoindex = 0
    var bitmap: Bitmap? = null

    init {
        this.file = file
        this.imageViewReference = WeakReference<ImageView>(imageView)
        this.isSquare = isSquare
        this.photoindex = position
    }

    override fun doInBackground(vararg params: Any): Boolean {
        val taskcomplete = false
        // check if there already is a custom sized thumbnail, if so, return
        var acquired = false
        while (!isCancelled && !acquired) {
            // Takes one of 4 app-wide slots in one step, so no two tasks can both pass a check
            // before either counts itself; polls every 500 ms while all are taken. A cancelled
            // task stops waiting and keeps no slot.
            acquired = PhotoSyncApp.concurrentTasks.incrementAndGet() <= 4
            if (!acquired) {
                PhotoSyncApp.concurrentTasks.decrementAndGet()
                SystemClock.sleep(500)
            }
        }
        if (acquired) {
            // Every exit after the slot is taken must decrement, or the count stays raised
            // and later tasks wait in the loop above indefinitely.
            try {
                // Returns false so onPostExecute sets no image when a cached aspect thumbnail already
                // exists.
                if (file.hasCustomAspectThumbnail() && file.cacheThumbnail) {
                    return taskcomplete
                }
                if (!isCancelled) {
                    file.createAllThumbnails(this)
                }
                if (!isCancelled) {
                    // If cancelled here, bitmap stays null; true is still returned, and onPostExecute
                    // skips a null bitmap.
                    bitmap =
                        BitmapFactory.decodeFile(if (isSquare) file.getCustomSquareThumbnailPath().absolutePath else file.getCustomAspectThumbnailPath().absolutePath)
                }
                return true
            } finally {
                PhotoSyncApp.concurrentTasks.decrementAndGet()
            }
        }
        return taskcomplete
    }
    override fun onPostExecute(result: Boolean?) {
        if (result != null && result) {
            val thisbitmap = bitmap
            if (thisbitmap != null) {
                // The view is held weakly, so it may be gone by the time the result arrives.
                val imageView = imageViewReference?.get()
                if ((imageView) != null) {
                    imageView.setImageBitmap(thisbitmap)
                }
            }
        }
    }

    override fun onCancelled(result: Boolean?) {
        super.onCancelled(result)
    }

    companion object {
        private const val TAG: String = "RemoteThumbnailTask"
    }
}
