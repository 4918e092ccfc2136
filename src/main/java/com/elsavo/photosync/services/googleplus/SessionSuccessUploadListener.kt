/*
 * Handles the end of chunk writing for a new upload session. A non-empty token leads to
 * createMediaItem with a SessionSuccessCreateListener, and a failure goes straight to the upload
 * listener. No interrupted-upload entry is touched here.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.googleplus.GooglePlusRESTClient.ResumableUploadListener
import java.util.ArrayList

internal class SessionSuccessUploadListener(
    private val client: GooglePlusRESTClient,
    private val mediaFile: MediaFile,
    private val localpath: String,
    private val folders: ArrayList<String>?,
    private val caption: String?,
    private val listener: UploadFileListener?,
    private val fn: String?
) : ResumableUploadListener {

    override fun onResumableUploadSuccess(offset: Long, uploadToken: String) {
        // Success comes in offset and uploadToken
        if (uploadToken.isNotEmpty()) {
            // An empty token calls neither createMediaItem nor the listener, so the caller
            // receives no result.
            client.createMediaItem(mediaFile, localpath, folders,
                caption, uploadToken,
                SessionSuccessCreateListener(listener, fn, mediaFile))
        }
    }

    override fun onResumableUploadFailure(statusCode: Int, statusText: String) {
        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
    }
}
