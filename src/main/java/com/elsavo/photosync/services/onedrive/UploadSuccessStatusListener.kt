package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import org.json.JSONObject

/**
 * Forwards the upload success with the original upload status once the date update ends, whatever
 * its outcome.
 */
internal class UploadSuccessStatusListener(
    private val listener: UploadFileListener?,
    private val filename: String,
    private val statusCode: Int,
    private val statusText: String
) : JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        listener?.onFileUploadSuccess(filename, statusCode, statusText)
    }

    /**
     * These parameters shadow the fields, so the fields are named explicitly to pass on the upload status.
     */
    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        listener?.onFileUploadSuccess(filename, this.statusCode, this.statusText)
    }
}
