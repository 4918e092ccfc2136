package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import org.json.JSONObject

/**
 * Reports an upload failure once the upload session delete has finished, whether or not the delete
 * itself succeeded.
 */
internal class DeleteSessionJsonListener(
    private val listener: UploadFileListener?,
    private val transferFile: MediaFile,
    private val statusCode: Int,
    private val statusText: String
) : JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        listener?.onFileUploadFailure(transferFile, statusCode, statusText)
    }

    /**
     * These parameters shadow the fields, so the fields are named explicitly and a failed delete
     * reports the upload's code and text, not its own.
     */
    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        listener?.onFileUploadFailure(transferFile, this.statusCode, this.statusText)
    }
}
