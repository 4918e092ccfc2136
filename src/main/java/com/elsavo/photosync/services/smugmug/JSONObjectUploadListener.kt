/*
 * Decides from a JSON lookup reply whether a media file must be sent. A reply with both found and
 * identical true is reported to the upload listener as success without sending anything. Otherwise
 * the upload goes ahead through the client, and a failed lookup also falls back to uploading.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener

import java.util.ArrayList
import java.util.Date

import org.json.JSONObject

class JSONObjectUploadListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val client: SmugMugRESTClient,
    private val mediaFile: MediaFile,
    private val localpath: String,
    private val folders: ArrayList<String>,
    private val creationDate: Date,
    private val caption: String?,
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val sendListener: SendListener?,
    private val fn: String
) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(result: JSONObject) {
        // optBoolean yields false for a missing key, so a reply lacking either flag leads to an
        // upload.
        if (result.optBoolean("found") && result.optBoolean("identical")) {
            listener?.onFileUploadSuccess(result.optString("filename"), 0, "success")
        } else {
            // The remote name is taken from the reply, not from fn; when filename is absent,
            // optString's default value is passed on.
            client.uploadFileWithNameToFolder(mediaFile, result.optString("filename"), localpath, folders, creationDate, caption, listener, changeListener, sendListener)
        }
    }

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        // Without a usable reply, the originally supplied name fn is used.
        client.uploadFileWithNameToFolder(mediaFile, fn, localpath, folders, creationDate, caption, listener, changeListener, sendListener)
    }
}
