/*
 * Runs after the pre-existing item has been deleted. On success it renames the uploaded item to
 * fn, sets both dates from myCal and finishes through RenameAfterUploadListener. If the delete
 * fails, no rename happens, and the upload is reported as a success under uploadFilename with the
 * delete's code and text.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import java.util.Calendar
import org.json.JSONObject

internal class UploadSuccessJsonListener(
    private val client: OneDriveRESTClient,
    private val uploadedFileInfo: JSONObject,
    private val fn: String,
    private val myCal: Calendar,
    private val listener: UploadFileListener?,
    private val uploadFilename: String
) : JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        // id and driveId come from the upload response captured before the delete; the delete's
        // own response isn't used.
        val id = uploadedFileInfo.optString("id")
        val driveId = uploadedFileInfo.optJSONObject("parentReference")?.optString("driveId") ?: ""
        val fileId = client.createFileIdJSONString(id, driveId)
        client.rename(
            fileId, fn, myCal, myCal,
            RenameAfterUploadListener(listener, fn, uploadFilename)
        )
    }

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        listener?.onFileUploadSuccess(uploadFilename, statusCode, statusText)
    }
}
