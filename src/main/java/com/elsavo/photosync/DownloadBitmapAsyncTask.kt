/*
 * Downloads an image from the given URL in the background and shows it in the first ImageView
 * passed to execute. The view is held only weakly, so a discarded view is not kept alive.
 */
package com.elsavo.photosync

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

class DownloadBitmapAsyncTask(private val url: URL?) : AsyncTask<ImageView?, Void?, Bitmap?>() {
    private var imageViewReference: WeakReference<ImageView>? = null
    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg imageViews: ImageView?): Bitmap? {
        val imageView = imageViews[0]
        if (imageView != null) {
            imageViewReference = WeakReference(imageView)
        }
        return download_Image()
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: Bitmap?) {
        // After any error, or with a null URL, the result is null, which clears the view's image;
        // nothing happens if the view is already gone.
        imageViewReference?.get()?.setImageBitmap(result)
    }

    private fun download_Image(): Bitmap? {

        var bmp: Bitmap? = null
        try {
            if (url != null) {
                val huc = url.openConnection() as HttpURLConnection
                val istr = huc.inputStream
                bmp = BitmapFactory.decodeStream(istr)
                istr.close()
            }
        } catch (e: Exception) {
        }
        return bmp
    }
}
