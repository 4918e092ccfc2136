/*
 * Continues an SMB2 upload after the client reports the result of creating the target folder. A
 * folder-creation failure is forwarded with its status code. On success the target folder is built
 * from localpath plus the optional subfolder held in a shared Ref. If overwriting is allowed, the
 * file is uploaded under its own name. Otherwise the server is first asked for a safe filename,
 * and the upload is skipped when an identical file already exists. Both upload paths check for a
 * share, clear an existing final file when writing directly, reset the retry counter and then call
 * smb2MediaObjectUpload with the caller's listeners.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.util.Date

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class SmbV2CreateFolderListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val localpath: String,
    private val folder: Ref.ObjectRef<String?>,
    private val fn: String,
    private val config: ServiceConfiguration,
    private val client: SMBRESTClient,
    private val fileLen: Long,
    private val creationDate: Date,
    private val changeListener: ProgressRequestEntity.UploadListener
) : SMBRESTClient.CreateFolderListener {

    override fun onCreateFolderFailure(statusCode: Int, statusText: String?) {
        // The status code passes through unchanged; a null or empty text becomes "".
        listener?.onFileUploadFailure(mediaFile, statusCode, statusText?.takeIf { it.isNotEmpty() } ?: "")
    }

    override fun onCreateFolderSuccess(statusCode: Int, statusText: String?) {
        // For example, localpath "/Photos" with folder "Trips" gives "/Photos/Trips"; a null or
        // empty folder leaves "/Photos".
        val targetFolder = if (folder.element != null && folder.element!!.isNotEmpty()) "$localpath/${folder.element}" else localpath
        val uploadFilename = fn
        if (PhotoSyncPrefs.getFileOverwrite(config)) {
            // If we need to overwrite files, we don't need to check the file on the server
            val tempUploadFilename = if (client.getTransferToTemporaryFile()) "${client.getTemporaryFilePrefix()}$fn" else uploadFilename
            var encodedUrl = "${client.BASE_URL}${client.buildLocalPath("$targetFolder/$tempUploadFilename", false)}"
            val share = client.getShare(targetFolder)
            // If there is no share for the target folder, the upload fails with -1 before anything
            // on the server is touched.
            if (share == null || share.isEmpty()) {
                listener?.onFileUploadFailure(mediaFile, -1, "No share")
                return
            }
            // Only when writing straight to the final name is an existing file of that name
            // deleted first; with a temporary file the final name is left alone here.
            if (!client.getTransferToTemporaryFile() && client.exists(targetFolder.stringByAddingPathComponent(fn))) {
                client.deleteFile(targetFolder.stringByAddingPathComponent(fn))
            }
            // Now upload the file
            client.uploadRetryCount = 0
            // Passes both the final name and the name to write, so the upload can finish the
            // temporary-file step. Results and progress go to listener and changeListener.
            client.smb2MediaObjectUpload(mediaFile, targetFolder, fn, tempUploadFilename, fileLen, creationDate, listener, changeListener)
        } else {
            // We must not overwrite, so we ask the server for a safe filename first;
            // if an identical file already exists, we don't perform an upload to avoid creating duplicate files
            client.getSafeFilenameIfFileWithDifferentSizeAndNameExists(
                config,
                targetFolder,
                fn,
                fileLen,
                1,
                object : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
                    // The response's "filename" replaces fn from here on. With org.json's
                    // optString a missing key yields "".
                    override fun onJSONObjectResponseSuccess(response: JSONObject) {
                        // An existing identical file counts as done: success is reported with the
                        // server's filename, status 0, and nothing is uploaded.
                        if (response.optBoolean("exists") && response.optBoolean("identical") && !PhotoSyncPrefs.getFileOverwrite(config)) {
                            listener?.onFileUploadSuccess(response.optString("filename"), 0, "success")
                        } else {
                            val uploadFilename = response.optString("filename")
                            // The temporary name is derived from the server's filename, not from
                            // fn.
                            val tempUploadFilename = if (client.getTransferToTemporaryFile()) "${client.getTemporaryFilePrefix()}$uploadFilename" else uploadFilename
                            val encodedUrl = "${client.BASE_URL}${client.buildLocalPath("$targetFolder/$tempUploadFilename", false)}"
                            // Same share check as the overwrite path, failing with -1 "No share".
                            if (client.getShare(targetFolder).isNullOrEmpty()) {
                                listener?.onFileUploadFailure(mediaFile, -1, "No share")
                                return
                            }
                            // Same rule as the overwrite path, applied to the server-chosen name.
                            if (!client.getTransferToTemporaryFile() && client.exists(targetFolder.stringByAddingPathComponent(uploadFilename))) {
                                client.deleteFile(targetFolder.stringByAddingPathComponent(uploadFilename))
                            }
                            // The retry counter is reset before each fresh upload, as in the
                            // overwrite path.
                            client.uploadRetryCount = 0
                            client.smb2MediaObjectUpload(mediaFile, targetFolder, uploadFilename, tempUploadFilename, fileLen, creationDate, listener, changeListener)
                        }
                    }

                    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
                        // The server's status code and text are dropped; the failure is always
                        // reported as -1 "filename error".
                        listener?.onFileUploadFailure(mediaFile, -1, "filename error")
                    }
                }
            )
        }
    }
}
