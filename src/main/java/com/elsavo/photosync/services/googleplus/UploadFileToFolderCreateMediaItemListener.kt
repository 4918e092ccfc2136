/*
 * Adapts the outcome of creating a media item to the file-upload listener: success reports the
 * name fn with 0 and "success", and failure forwards the status code and text along with the media
 * file.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.json.JSONObject

class UploadFileToFolderCreateMediaItemListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val fn: String?,
    private val mediaFile: MediaFile
) : GooglePlusRESTClient.CreateMediaItemListener {
    override fun onCreateMediaItemSuccess(result: JSONObject) {
        listener?.onFileUploadSuccess(fn!!, 0, "success")
    }

    override fun onCreateMediaItemFailure(statusCode: Int, statusText: String) {
        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
    }
}
