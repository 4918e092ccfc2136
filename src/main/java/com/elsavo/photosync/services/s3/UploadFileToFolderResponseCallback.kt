/*
 * Acts on a server reply about a target filename before uploading: an existing identical file is
 * reported as skipped, otherwise the upload proceeds through the client under the filename the
 * reply gives.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity

import java.util.Date

import org.json.JSONObject

class UploadFileToFolderResponseCallback(private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?, private val mediaFile: MediaFile, private val fileName: String, private val client: S3RESTClient, private val localPath: String, private val folder: String, private val creationDate: Date, private val fileLen: Long, private val changeListener: ProgressRequestEntity.UploadListener?): AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        // When exists is false, identical is not read; an existing file that differs is still
        // uploaded, under the returned name.
        if (response.getBoolean("exists") && response.getBoolean("identical")) {
            listener?.onFileUploadSuccess(fileName, 200, "Skipped")
        } else {
            val uploadFileName = response.getString("filename")
            client.uploadFileWithNameToFolder(mediaFile, uploadFileName, localPath, folder, creationDate, fileLen, listener, changeListener)
        }
    }

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        // The incoming status is not passed on; any failure here is reported as 400.
        listener?.onFileUploadFailure(mediaFile, 400, "Couldn't get safe filename")
    }
}
