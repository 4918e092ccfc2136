/*
 * Handles the end of chunk writing on the retry path. A non-empty upload token leads to
 * createMediaItem, whose outcome goes to an UploadFileToFolderCreateMediaItemListener. A failure
 * removes the interrupted entry and then reports the status.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.googleplus.GooglePlusRESTClient.ResumableUploadListener
import java.util.ArrayList
import org.json.JSONObject

internal class ResumeFailureSessionSuccessUploadListener(
    private val client: GooglePlusRESTClient,
    private val mediaFile: MediaFile,
    private val localpath: String,
    private val folders: ArrayList<String>?,
    private val caption: String?,
    private val listener: UploadFileListener?,
    private val fn: String?,
    private val interrupted: JSONObject
) : ResumableUploadListener {

    override fun onResumableUploadSuccess(offset: Long, uploadToken: String) {
        // Success comes in offset and uploadToken
        if (uploadToken.isNotEmpty()) {
            // With an empty token neither createMediaItem nor the upload listener is called.
            client.createMediaItem(mediaFile, localpath, folders,
                caption, uploadToken,
                UploadFileToFolderCreateMediaItemListener(listener, fn, mediaFile))
        }
    }

    override fun onResumableUploadFailure(statusCode: Int, statusText: String) {
        // Remove from interrupted uploads
        client.removeInterruptedUpload(client.interruptedUploads, interrupted)

        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
    }
}
