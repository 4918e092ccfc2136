/*
 * Forwards a thumbnail download result to an image download listener, passing the bitmap on
 * success and the message with code 4 on failure.
 */
package com.elsavo.photosync.services.s3

import android.graphics.Bitmap

import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class ProgressiveImageDownloadRemoteListener(private val listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener): ProgressiveThumbnailRemoteListener {
    override fun onSuccess(bitmap: Bitmap?) {
        listener.onSuccess(bitmap!!)
    }

    override fun onFailure(message: String) {
        listener.onFailure(4, message)
    }
}
