/*
 * Relays a progressive thumbnail result to a download listener. Both an error string and a missing
 * bitmap become failure code 4, so success only ever carries a non-null bitmap.
 */
package com.elsavo.photosync.services.webdav

import android.graphics.Bitmap
import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class ProgressiveThumbnailForwarder(private val listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) :
    ProgressiveThumbnailRemoteListener {

    override fun onFailure(errorString: String) {
        listener.onFailure(4, errorString)
    }

    override fun onSuccess(thumbnail: Bitmap?) {
        if (thumbnail != null) listener.onSuccess(thumbnail) else listener.onFailure(4, "No image")
    }
}
