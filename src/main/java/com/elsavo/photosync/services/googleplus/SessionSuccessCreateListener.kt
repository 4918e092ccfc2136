/*
 * Passes the outcome of media-item creation for a new upload session to the upload listener:
 * success becomes fn with 0 and "success", failure becomes the media file with its status.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.googleplus.GooglePlusRESTClient.CreateMediaItemListener
import org.json.JSONObject

internal class SessionSuccessCreateListener(
    private val listener: UploadFileListener?,
    private val fn: String?,
    private val mediaFile: MediaFile
) : CreateMediaItemListener {

    override fun onCreateMediaItemSuccess(result: JSONObject) {
        // fn!! runs only when listener is non-null; if fn is null, this throws
        // NullPointerException.
        listener?.onFileUploadSuccess(fn!!, 0, "success")
    }

    override fun onCreateMediaItemFailure(statusCode: Int, statusText: String) {
        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
    }
}
