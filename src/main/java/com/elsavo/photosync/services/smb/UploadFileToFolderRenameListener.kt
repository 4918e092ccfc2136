/*
 * Turns the outcome of renaming an uploaded temporary file into callbacks on an optional upload
 * listener. Success reports uploadFilename with code 0, and failure reports the media file and the
 * code.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import kotlin.jvm.internal.Ref

internal class UploadFileToFolderRenameListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val uploadFilename: String,
    private val mediaFile: MediaFile,
    private val tempUploadFilename: Ref.ObjectRef<String>
) : SMBRESTClient.RenameFileListener {
    override fun onRenameSuccess() {
        listener?.onFileUploadSuccess(uploadFilename, 0, "success")
    }

    override fun onRenameFailure(responseCode: Int, errorMessage: String?) {
        // A null or empty message is replaced by the translated rename error, filled with the
        // code, the temporary name as the ref holds it now, and the final name.
        listener?.onFileUploadFailure(
            mediaFile, responseCode, if (errorMessage.isNullOrEmpty())
                String.format(
                    resourceTranslation(R.string.smb_error_rename),
                    responseCode, tempUploadFilename.element, uploadFilename)
            else errorMessage)
    }
}
