/*
 * Fetches a 500-pixel bitmap of a remote file through Glide on a background thread. It is
 * center-cropped or not, and is served only from cache when retrieveFromCache is set. The bitmap
 * is then set on a weakly held ImageView if that view still exists. The pre-execute and cancel
 * hooks do nothing.
 */
package com.elsavo.photosync.tasks

import android.graphics.Bitmap
import android.widget.ImageView

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.RemoteFile

import java.lang.ref.WeakReference

class VideoThumbnailTask(private val centerCrop: Boolean, private val retrieveFromCache: Boolean,  imageView: ImageView, taskname: String) : CoroutinesAsyncTask<RemoteFile?, Long, Bitmap?>(taskname) {
    private val imageViewReference: WeakReference<ImageView?> = WeakReference(imageView)

    override fun onPreExecute() {
    }

    override fun onCancelled(bitmap: Bitmap?) {
    }

    override fun doInBackground(vararg params: RemoteFile?): Bitmap? {
        var bitmap: Bitmap? = null
        val remoteFile = params[0]
        if (remoteFile != null) {
            val future =
                    if (centerCrop)
                        GlideApp.with(PhotoSyncApp.getAppContext())
                            .asBitmap()
                            .load(remoteFile)
                            .onlyRetrieveFromCache(retrieveFromCache)
                            .override(500)
                            .centerCrop()
                            .submit()
                    else
                        GlideApp.with(PhotoSyncApp.getAppContext())
                            .asBitmap()
                            .load(remoteFile)
                            .override(500)
                            .onlyRetrieveFromCache(retrieveFromCache)
                            .submit()

            try {
                // Any exception from the Glide load leaves the bitmap null, so onPostExecute
                // leaves the view unchanged.
                bitmap = future.get()
            } catch (e: Exception) {
            }
        }

        return bitmap
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        val imageView = imageViewReference.get()
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap)
        }
    }

    companion object {
        val TAG = "RemoteFilePreviewAsyncTask"
    }
}
