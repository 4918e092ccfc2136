/*
 * Acts on a server's JSON answer about whether a file already exists before it is uploaded. When
 * the file exists and is identical, the upload is reported as skipped. Otherwise the upload goes
 * ahead through the client under the filename the server returned, using the upload details stored
 * in the constructor.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import java.util.Date
import org.json.JSONObject

class UploadFileToFolderResponseCallback(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val fn: String,
    private val client: WasabiRESTClient,
    private val localpath: String,
    private val folder: String,
    private val creationDate: Date,
    private val fileLen: Long,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        val fileExists = response.getBoolean("exists")
        // Because && short-circuits, "identical" is read only when "exists" is true, so that key
        // can be absent for new files.
        if (fileExists && response.getBoolean("identical")) {
            listener?.onFileUploadSuccess(fn, 200, "Skipped")
        } else {
            // The server-supplied filename is used for the upload, while fn is used only when
            // reporting a skip.
            val filename = response.getString("filename")
            client.uploadFileWithNameToFolder(mediaFile, filename, localpath, folder, creationDate, fileLen, listener, changeListener)
        }
    }

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        // Any failure of the lookup is reported with status 400 and a fixed message, whatever
        // statusCode and statusText were received.
        listener?.onFileUploadFailure(mediaFile, 400, "Couldn't get safe filename")
    }
}
