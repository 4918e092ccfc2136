/*
 * Continues an upload once the target folder exists, either checking the remote file for
 * overwriting or asking for a file name that does not clash. On folder success it shows a
 * duplicate-check notice and measures the file. The file-overwrite preference of this service
 * configuration then picks between the client's existence check and its safe-name lookup. Both
 * paths end in the client's _uploadFileToFolder or in a call to the upload listener, while a
 * folder failure is logged and reported as an upload failure.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.ArrayList
import java.util.Date
import org.apache.log4j.Logger
import org.json.JSONObject

/**
 * CreateFolderListener implementation that triggers the file upload
 * after the target folder has been successfully created on OneDrive.
 */
class UploadFolderCreateListener(
    private val sendListener: SendListener?,
    private val mediaFile: MediaFile,
    private val config: ServiceConfiguration,
    private val client: OneDriveRESTClient,
    private val localPath: String,
    private val fn: String,
    private val folders: ArrayList<String>,
    private val creationDate: Date,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : OneDriveRESTClient.CreateFolderListener {

    override fun onCreateFolderSuccess(folderId: String) {
        // The notice goes out before the length is measured and before any remote check starts.
        sendListener?.onShowAdditionalInformation(
            PhotoSyncApp.getAppContext().getResources().getString(R.string.check_for_duplicates)
        )

        // The length is measured once and reused for the remote check and the upload.
        val fileLen = mediaFile.calculateLength()
        if (PhotoSyncPrefs.getFileOverwrite(config)) {
            client.fileExists(localPath, fn, fileLen, object : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
                override fun onJSONObjectResponseSuccess(response: JSONObject) {
                    // A missing id or exists flag defaults to an empty id and false, and the
                    // client receives those values.
                    val remoteId = response.optString("id", "")
                    val exists = response.optBoolean("exists", false)
                    client._uploadFileToFolder(
                        mediaFile, fn, folderId, fileLen,
                        exists, remoteId, folders, creationDate,
                        listener, changeListener, sendListener
                    )
                }

                // An existence-check failure is passed on without logging, unlike the other
                // failure paths here.
                override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
                    listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
                }
            })
        } else {
            // Determine a safe filename
            client.getSafeFilenameIfFileWithDifferentSizeAndNameExists(
                config, folderId, fn, fileLen, 1,
                object : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
                    override fun onJSONObjectResponseSuccess(checkedFile: JSONObject) {
                        // When the reply says the file exists, success is reported under the
                        // returned name with status 200, and no data is sent.
                        if (checkedFile.optBoolean("exists")) {
                            listener?.onFileUploadSuccess(checkedFile.optString("filename"), 200, "success")
                        } else {
                            // The name returned by the check replaces fn for the upload, with
                            // exists false and an empty remote id.
                            val uploadFilename = checkedFile.optString("filename")
                            client._uploadFileToFolder(
                                mediaFile, uploadFilename, folderId, fileLen,
                                false, "", folders, creationDate,
                                listener, changeListener, sendListener
                            )
                        }
                    }

                    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
                        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + String.format(
                            "Error %1\$d getting a safe file name for file upload: %2\$s",
                            statusCode, statusText
                        ))
                        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
                    }
                }
            )
        }
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        Logger.getLogger(OneDriveRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + String.format(
            "Error %1\$d creating folder for file upload: %2\$s",
            statusCode, statusText
        ))
        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
    }
}
