package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener
import java.util.Date
import org.json.JSONObject

/**
 * Implementation of the JSONObjectResponseListener that checks whether the file to upload
 * already exists identically on the server.
 * If so, the upload is skipped and success for this upload is returned.
 * Otherwise the file is uploaded.
 */
class UploadFileJsonResponseListener internal constructor(
    private val sendListener: SendListener?,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val client: ZenfolioRESTClient,
    private val mediaFile: MediaFile,
    private val localpath: String,
    private val urls: JSONObject,
    private val creationDate: Date,
    private val caption: String?,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {


    /**
     * Called by the request when a response comes back successfully. If the file already
     * exists identically on the Zenfolio server, success is sent to the upload listener since
     * no upload is required; otherwise the file is uploaded.
     *
     * @param response
     */
    override fun onJSONObjectResponseSuccess(response: JSONObject) {

        //update the 'send to server' message in send progress fragment
        sendListener?.onShowAdditionalInformation("")

        //check whether the file was actually already uploaded
        if (response.optBoolean("exists") && response.optBoolean("identical")) {
            // Both flags must be true; optBoolean yields false for a missing key, so an incomplete
            // answer leads to an upload. Success is reported with status 200 and no further
            // request.
            val filename: String = response.optString("filename")
            listener?.onFileUploadSuccess(filename, 200, "success")
        } else {
            // The upload uses the filename returned by the server, not one derived from localpath.
            val filename: String = response.optString("filename")
            client.uploadFileWithNameToFolder(
                mediaFile,
                filename,
                localpath,
                urls,
                creationDate,
                caption,
                listener,
                changeListener,
                sendListener
            )
        }
    }

    /**
     * Called by the request when an error occurs. The listener is notified through onFileUploadFailure.
     *
     * @param statusCode
     * @param statusText
     */
    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        //update the 'send to server' message in send progress fragment
        sendListener?.onShowAdditionalInformation("")

        // The original statusCode and statusText are dropped; callers always see -1 and a fixed
        // message.
        listener?.onFileUploadFailure(mediaFile, -1, "Could not upload file")
    }

}
