/*
 * Reports the end of the rename that follows an overwrite upload. Success reports the final name
 * fn with code 0. A failed rename is still sent through onFileUploadSuccess, under uploadFilename
 * with the rename's own code and text.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import org.json.JSONObject

internal class RenameAfterUploadListener(
    private val listener: UploadFileListener?,
    private val fn: String,
    private val uploadFilename: String
) : JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        listener?.onFileUploadSuccess(fn, 0, "success")
    }

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        listener?.onFileUploadSuccess(uploadFilename, statusCode, statusText)
    }
}
