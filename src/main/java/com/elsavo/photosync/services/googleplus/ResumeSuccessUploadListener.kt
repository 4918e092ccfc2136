/*
 * Finishes a resumed upload. Either outcome first removes the interrupted entry from the client's
 * interruptedUploads. On success with a non-empty token the media item is then created and
 * reported through ResumeSuccessCreateListener. On failure the status goes straight to the upload
 * listener.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.googleplus.GooglePlusRESTClient.ResumableUploadListener
import java.util.ArrayList
import org.json.JSONObject

internal class ResumeSuccessUploadListener(
    private val client: GooglePlusRESTClient,
    private val interrupted: JSONObject,
    private val mediaFile: MediaFile,
    private val localpath: String,
    private val folders: ArrayList<String>?,
    private val caption: String?,
    private val listener: UploadFileListener?,
    private val fn: String?
) : ResumableUploadListener {

    override fun onResumableUploadSuccess(offset: Long, uploadToken: String) {
        // Remove from interrupted uploads
        client.removeInterruptedUpload(client.interruptedUploads, interrupted)

        // Success comes in offset and uploadToken
        if (uploadToken.isNotEmpty()) {
            // With an empty token the entry is still removed, but the listener is never called.
            client.createMediaItem(mediaFile, localpath, folders,
                caption, uploadToken,
                ResumeSuccessCreateListener(listener, fn, mediaFile))
        }
    }

    override fun onResumableUploadFailure(statusCode: Int, statusText: String) {
        // Remove from interrupted uploads
        client.removeInterruptedUpload(client.interruptedUploads, interrupted)

        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
    }
}
