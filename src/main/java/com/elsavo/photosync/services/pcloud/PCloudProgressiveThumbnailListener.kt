/*
 * Adapts a ProgressiveThumbnailRemoteListener to a ProgressiveImageDownloadListener: a bitmap is
 * forwarded as non-null, and failures are passed on with the fixed status code 4 and the original
 * message.
 */
package com.elsavo.photosync.services.pcloud

import android.graphics.Bitmap
import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

internal class PCloudProgressiveThumbnailListener(private val listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) : ProgressiveThumbnailRemoteListener {
        override fun onSuccess(bitmap: Bitmap?) {
            listener.onSuccess(bitmap!!)
        }

        override fun onFailure(message: String) {
            listener.onFailure(4, message)
        }
}
