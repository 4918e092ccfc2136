package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Response

class UploadFileModifyDateListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val client: WebDAVRESTClient,
    private val targetFolder: String,
    private val uploadFilename: String,
    private val fileLen: Long,
    private val response: Response
) : WebDAVRESTClient.ModifyDateListener {

    // Date modification success/failure is not that critical so we'll
    // just take success for granted
    override fun onDateModificationSuccess(statusCode: Int, response: String?) {
        if (listener != null) {
            // Succesful upload and date modification, add file to cache
            client.addFileToFolderCache(targetFolder, uploadFilename, fileLen)
            listener.onFileUploadSuccess(uploadFilename, this.response.code, "success")
        }
    }

    override fun onDateModificationFailure(statusCode: Int, response: String?) {
        val listener = listener
        if (listener != null) {
            // Succesful upload and failed date modification, add file to cache
            client.addFileToFolderCache(targetFolder, uploadFilename, fileLen)
            listener.onFileUploadSuccess(uploadFilename, this.response.code, "success")
        }
    }
}
