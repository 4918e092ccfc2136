/*
 * Continues an upload once the target folder exists. The file's length is measured first. Then,
 * depending on the overwrite setting, the upload either waits for a duplicate check answered by
 * PCloudUploadCheckListener or starts directly under the original name.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ComplexPath
import com.elsavo.photosync.services.ProgressListener
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Date

internal class PCloudUploadFolderListener(private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?, private val mediaFile: MediaFile, private val sendListener: SendListener?, private val client: PCloudRESTClient, private val fn: String, private val creationDate: Date, private val progressListener: ProgressListener?) : PCloudRESTClient.CreateFolderListener {
        override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
            listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
        }

        override fun onCreateFolderSuccess(folderId: String, exists: Boolean) {
            // The extra information is shown only while the length is calculated, and it is hidden
            // before any request is sent.
            sendListener?.onShowAdditionalInformation(PhotoSyncApp.getAppContext().resources.getString(R.string.check_for_duplicates))
            val localFileLength = mediaFile.calculateLength()
            val targetPath = ComplexPath("", folderId)
            sendListener?.onHideAdditionalInformation()

            client.serviceConfiguration?.let { serviceConfiguration ->
                if (!PhotoSyncPrefs.getFileOverwrite(serviceConfiguration)) {
                    // With overwrite off, the upload waits for this asynchronous check, and
                    // PCloudUploadCheckListener then either skips the file or uploads it.
                    client.getSafeFilenameIfFileWithDifferentSizeAndNameExists(serviceConfiguration, targetPath.toString(), fn, localFileLength, 1, PCloudUploadCheckListener(listener, mediaFile, fn, client, localFileLength, targetPath, creationDate, progressListener, sendListener))
                } else {
                    // With overwrite on, fn is uploaded directly, without asking the server about
                    // an existing file.
                    client._uploadFileToFolder(mediaFile, localFileLength, fn, targetPath, creationDate, listener, progressListener, sendListener)
                }
            }
        }
}
