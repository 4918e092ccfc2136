/*
 * Handles the outcome of one SMB upload and passes it on to the wrapped listener. On success it
 * sets the creation date on the file the upload wrote. If the client transfers through a temporary
 * file, it then renames that file to the final name, first deleting an existing target when the
 * client requires SMBv1. Success or a rename error is reported only once the rename callback
 * fires. On failure it removes the partial remote file and forwards the error unless the client
 * has been cancelled.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.util.Date

import jcifs.smb.SmbException
import jcifs.smb.SmbFile

import kotlin.jvm.internal.Ref

import org.apache.log4j.Logger

class SmbV1UploadFileListener(
    private val uf: String,
    private val client: SMBRESTClient,
    private val targetFolder: String,
    private val uploadFilename: String,
    private val tempUploadFilename: Ref.ObjectRef<String>,
    private val creationDate: Date,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val mediaFile: MediaFile,
    private val uploadFile: SmbFile
) : AbstractPhotoSyncTransferClient.UploadFileListener {

    override fun onFileUploadSuccess(
        filename: String,
        statusCode: Int,
        statusText: String
    ) {
        Logger.getLogger(SMBRESTClient.TAG).info(PhotoSyncApp.getLogInfo() + uf + " uploaded successfully")

        // The built path is used only in the log line that follows.
        val targetFilePath = client.buildLocalPath("$targetFolder/$uploadFilename", false)
        Logger.getLogger(SMBRESTClient.TAG).info(PhotoSyncApp.getLogInfo() + "Check if $targetFilePath exists, if yes, delete it.")

        // Runs before any rename, so the date goes onto the name the data was actually written
        // under. That name is read from the shared Ref at callback time.
        client.setCreationDate(targetFolder, tempUploadFilename.element, creationDate)

        if (client.getTransferToTemporaryFile()) {
            // Rename temporary file to actual file name
            if (client.requiresSMBv1() && client.exists(targetFolder.stringByAddingPathComponent(uploadFilename))) {
                client.deleteFile(targetFolder.stringByAddingPathComponent(uploadFilename))
            }
            // Both paths are built only for logging; the rename call itself takes the folder and
            // the bare names.
            val fromPath = client.buildLocalPath(targetFolder.stringByAddingPathComponent(tempUploadFilename.element), false)
            val toPath = client.buildLocalPath(targetFolder.stringByAddingPathComponent(uploadFilename), false)
            Logger.getLogger(SMBRESTClient.TAG).info(PhotoSyncApp.getLogInfo() + "Rename $fromPath to $toPath")
            // The outer listener hears of success only through this callback, with the final name
            // and status 0.
            client.rename(targetFolder, tempUploadFilename.element, uploadFilename, object : SMBRESTClient.RenameFileListener {
                override fun onRenameSuccess() {
                    listener?.onFileUploadSuccess(uploadFilename, 0, "success")
                }

                override fun onRenameFailure(statusCode: Int, statusText: String?) {
                    // A null or empty status text is replaced by a localized message built from
                    // the status code, the temporary name and the final name.
                    listener?.onFileUploadFailure(mediaFile, statusCode, statusText?.takeIf { it.isNotEmpty() }
                        ?: String.format(R.string.smb_error_rename.resourceTranslation(), statusCode, tempUploadFilename.element, uploadFilename))
                }
            })
        } else {
            // Without a temporary file the data already sits under its final name, so success is
            // reported at once.
            listener?.onFileUploadSuccess(uploadFilename, 0, "success")
        }
    }

    override fun onFileUploadFailure(
        transferFile: MediaFile,
        statusCode: Int,
        statusText: String
    ) {
        // Best-effort removal of the partial file; an SmbException is swallowed so the failure
        // still reaches the listener.
        try {
            uploadFile.delete()
        } catch (e: SmbException) {
        }
        // Reports the constructor's mediaFile rather than transferFile, and stays silent once the
        // client's cancel flag is set.
        if (!client._cancel) {
            listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
        }
    }
}
