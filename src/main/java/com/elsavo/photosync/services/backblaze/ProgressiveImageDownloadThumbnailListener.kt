/*
 * Adapts thumbnail results to a progressive image download listener, forwarding failures with code
 * 4 and the message.
 */
package com.elsavo.photosync.services.backblaze

import android.graphics.Bitmap

import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener

class ProgressiveImageDownloadThumbnailListener(val listener: ProgressiveImageDownloadListener) :
    ProgressiveThumbnailRemoteListener {
    override fun onFailure(errorMessage: String) {
        listener.onFailure(4, errorMessage)
    }

    override fun onSuccess(bitmap: Bitmap?) {
        // A null bitmap throws NullPointerException here.
        listener.onSuccess(bitmap!!)
    }

}
