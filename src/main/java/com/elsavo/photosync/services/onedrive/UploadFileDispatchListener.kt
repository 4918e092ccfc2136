/*
 * Continues an upload once its data has been sent. If an item with the final name already existed,
 * it deletes that item, and UploadSuccessJsonListener then renames the new upload and sets its
 * dates. Otherwise it sets the new item's created and modified dates to creationDate before
 * reporting success. On a failed upload it logs the error, deletes the upload session and then
 * reports the failure, whatever the result of the delete.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import java.util.Date
import java.util.GregorianCalendar
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

internal class UploadFileDispatchListener(
    private val creationDate: Date,
    private val exists: Boolean,
    private val client: OneDriveRESTClient,
    private val foundId: String,
    private val fn: String,
    private val listener: UploadFileListener?,
    private val uploadFilename: String
) : UploadFileListener {

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        // On success statusText carries the uploaded item's JSON; text that isn't JSON gives an
        // empty object, so id and driveId below become empty strings.
        val uploadedFileInfo: JSONObject = try {
            JSONObject(statusText)
        } catch (e: JSONException) {
            JSONObject()
        }

        val calendar = GregorianCalendar()
        calendar.time = creationDate
        if (exists) {
            // Remove the existing item, then give the upload its final name and dates.
            client.deleteFile(
                foundId,
                UploadSuccessJsonListener(
                    client, uploadedFileInfo, fn, calendar, listener, uploadFilename
                )
            )
        } else {
            val id = uploadedFileInfo.optString("id")
            // If parentReference is absent, driveId falls back to "".
            val driveId = uploadedFileInfo.optJSONObject("parentReference")?.optString("driveId") ?: ""
            val fileId = client.createFileIdJSONString(id, driveId)
            // The same calendar fills both dates. The caller is told of success only after this
            // update completes, and with the upload's own status whether or not the update worked.
            client.updateItemDate(
                fileId,
                calendar,
                calendar,
                UploadSuccessStatusListener(
                    listener, filename, statusCode, statusText
                )
            )
        }
    }

    override fun onFileUploadFailure(transferFile: MediaFile, statusCode: Int, statusText: String) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(
            PhotoSyncApp.getLogInfo() + String.format(
                "Error %1\$d uploading a range of a file: %2\$s",
                statusCode,
                statusText
            )
        )
        // The session is removed first, and the caller hears of the failure only when that delete
        // returns.
        client.deleteUploadSession(
            DeleteSessionJsonListener(
                listener, transferFile, statusCode, statusText
            )
        )
    }
}
