package com.elsavo.photosync.services.googledrive

import android.graphics.Bitmap

import com.elsavo.photosync.ProgressiveThumbnailRemoteListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/**
 * Adapts thumbnail results to a ProgressiveImageDownloadListener.
 */
class ProgressiveThumbnailForwarder(

    //
    //	Listener the thumbnail results are passed on to
    //
    private val listener : AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener
) : ProgressiveThumbnailRemoteListener {

    //
    //	Called on error
    //
    override fun onFailure(errorMessage : String) {
        // Failures are always forwarded with status code 4.
        listener.onFailure(4, errorMessage);
    }

    //
    //	Called on success.
    //
    override fun onSuccess(bitmap: Bitmap?) {
        listener.onSuccess(bitmap!!);
    }

}
