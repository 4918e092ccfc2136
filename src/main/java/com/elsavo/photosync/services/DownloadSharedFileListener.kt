/*
 * Handles the result of downloading a shared file before upload. On success it copies the
 * downloaded mimetype, name and size into the transfer file, then notifies the optional pre-upload
 * listener. On failure it builds a localized message and asks the provider to skip this transfer.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.DownloadAsyncListener
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile

class DownloadSharedFileListener(
    private val transferFile: MediaFile,
    private val listener: SendProvider.PreUploadActionListener?,
    private val provider: SendProvider
) :
    DownloadAsyncListener() {
    override fun downloadCompletedWithSuccess(
        fullpath: String,
        mimetype: String,
        filename: String,
        size: Long
    ) {
        transferFile.mimetype = mimetype
        transferFile.title = filename
        transferFile.displayName = filename
        transferFile.size = size
        // With a null listener, a successful download only updates the file's metadata.
        listener?.onPreUploadActionSuccess()
    }

    override fun downloadStoppedWithError(errorText: String) {
        // An empty error text selects the format without a message slot, so only the file's
        // display name is filled in.
        if (errorText.length > 0) {
            val format: String = PhotoSyncApp.appContext.getResources()
                .getString(R.string.couldnt_download_external_file_with_message)
            val errorTextFull: String =
                String.format(format, transferFile.displayName, errorText)
            provider.skipTransfer(transferFile, errorTextFull)
        } else {
            val format: String = PhotoSyncApp.appContext.getResources()
                .getString(R.string.couldnt_download_external_file)
            val errorTextFull: String =
                String.format(format, transferFile.displayName)
            provider.skipTransfer(transferFile, errorTextFull)
        }
    }
}
