/*
 * Continues a Box upload after the server has been asked whether the file is already in the target
 * folder. BoxRESTClientUploadFileToFolderListener creates this listener with everything needed to
 * resume the upload, because the JSON reply arrives later through this callback. A success reply
 * either ends the job early or passes the server-supplied file name to
 * client.uploadNewFileToFolder. A failure reply becomes onFileUploadFailure.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

class BoxRESTClientCheckDuplicatesListener(
    private val sendListener: SendListener?,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val client: BoxRESTClient,
    private val mediaFile: MediaFile,
    private val resultFolderId: String,
    private val creationDate: Date?,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        if (sendListener != null) {
            // The duplicate-check hint shown by the folder listener is hidden before either
            // outcome.
            sendListener.onHideAdditionalInformation()
        }

        // optBoolean gives false when the key is missing, so a reply without "identical" falls
        // through to a real upload.
        val identical = response.optBoolean("identical")
        val exists = response.optBoolean("exists")
        val fileName = response.optString("filename")

        // perform the actual upload to the folder
        if (identical) {
            if (listener != null) {
                // Nothing is sent here; success is reported at once with status 0 under the name
                // from the reply.
                listener.onFileUploadSuccess(fileName!!, 0, "success")
            }
        } else {
            // The name from the reply, not the local one, becomes the upload name, and all three
            // listeners are passed on so progress and status reporting continue.
            client.uploadNewFileToFolder(mediaFile, fileName, resultFolderId, creationDate, listener, changeListener, sendListener)
        }
    }

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        try {
            // A failure text that parses as JSON with type "error" yields its message. Any other
            // text, or one that throws JSONException, is passed on unchanged.
            var errorResponse = JSONObject(statusText)
            val type = errorResponse.optString("type")
            if (type == "error") {
                if (listener != null) {
                    val message = errorResponse.optString("message")
                    listener.onFileUploadFailure(mediaFile, statusCode, message)
                }
            } else {
                if (listener != null) {
                    listener.onFileUploadFailure(mediaFile, statusCode, statusText)
                }
            }
        } catch (e: JSONException) {
            if (listener != null) {
                listener.onFileUploadFailure(mediaFile, statusCode, statusText)
            }
        }
    }
}
