/*
 * Finishes an upload after the optional caption update. Either way it reports success to the
 * upload listener, using the status code and body of the upload response that were captured before
 * the update started.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import okhttp3.Response

internal class ZenfolioRESTClientUpdatePhotoListener(private val listener: UploadFileListener?, private val fn: String, private val response: Response, private val body: String) : ZenfolioRESTClient.UpdatePhotoListener {

    override fun onUpdatePhotoSuccess() {
        listener?.onFileUploadSuccess(fn, response.code, body)
    }

    // The file itself was uploaded; a failed caption update still counts as success
    override fun onUpdatePhotoFailure(updatePhotoStatusCode: Int, updatePhotoStatusText: String) {
        listener?.onFileUploadSuccess(fn, response.code, body)
    }

}
