/*
 * Turns a finished thumbnail file into a bitmap for a ProgressiveImageDownloadListener and deletes
 * the temporary file after decoding. Failures pass through unchanged, and an undecodable file is
 * reported as -1.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File

internal class PCloudThumbnailFileListener(private val tempfile: File, private val listener: AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener) : AbstractPhotoSyncTransferClient.ThumbnailFileListener {
        override fun onThumbnailSuccess(thumb: File) {
            // Decodes tempfile from the constructor, not the thumb argument.
            val bitmap = BitmapUtil.fromFile(tempfile)
            tempfile.delete()
            if (bitmap != null) {
                listener.onSuccess(bitmap)
            } else {
                listener.onFailure(-1, "Cannot decode file to bitmap")
            }
        }

        override fun onThumbnailFailure(statusCode: Int, statusText: String) {
            listener.onFailure(statusCode, statusText)
        }
}
