/*
 * Adapts a progressive thumbnail callback to an image download listener. A bitmap is passed on,
 * while a failure message or a null bitmap becomes onFailure with code 4.
 */
package com.elsavo.photosync.services.smb

import android.graphics.Bitmap

import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

internal class ProgressiveImageDownloadRemoteListener(private val listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) : ProgressiveThumbnailRemoteListener {
    override fun onFailure(errorMessage: String) {
        listener.onFailure(4, errorMessage)
    }

    override fun onSuccess(bmp: Bitmap?) {
        if (bmp != null) listener.onSuccess(bmp) else listener.onFailure(4, "No image")
    }
}
