/*
 * Forwards thumbnail results to a progressive image listener. A failure becomes onFailure with
 * status 4 and the message. On success the bitmap must be non-null because of the !! assertion.
 */
package com.elsavo.photosync.services.dropbox

import android.graphics.Bitmap
import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class ProgressiveImageDownloadThumbnailListener(private val listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) : ProgressiveThumbnailRemoteListener
{
    override fun onFailure(message: String)
    {
        listener.onFailure(4, message)
    }

    override fun onSuccess(bitmap: Bitmap?)
    {
        listener.onSuccess(bitmap!!)
    }


}
