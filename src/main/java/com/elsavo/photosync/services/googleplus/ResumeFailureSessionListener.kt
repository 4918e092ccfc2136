/*
 * Handles the opening of a resumable upload session when an interrupted upload is retried. When
 * the session opens, chunk writing starts and a listener is chained that later creates the media
 * item. When opening fails, the status is passed directly to the upload listener.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.ProgressRequestEntity.UploadListener
import com.elsavo.photosync.services.googleplus.GooglePlusRESTClient.ResumableUploadSessionListener
import java.util.ArrayList
import org.json.JSONObject

internal class ResumeFailureSessionListener(
    private val client: GooglePlusRESTClient,
    private val mediaFile: MediaFile,
    private val changeListener: UploadListener?,
    private val localpath: String,
    private val folders: ArrayList<String>?,
    private val caption: String?,
    private val listener: UploadFileListener?,
    private val fn: String?,
    private val interrupted: JSONObject
) : ResumableUploadSessionListener {

    override fun onResumableUploadSessionSuccess(uploadUrl: String, chunkGranularity: Long) {
        // Writing starts at offset 0, so the file is sent again from its beginning; the
        // interrupted JSON is passed on so that a later chunk failure can remove that entry.
        client.resumableUploadWriteChunk(uploadUrl, chunkGranularity,
            0, mediaFile,
            ResumeFailureSessionSuccessUploadListener(client, mediaFile,
                localpath, folders,
                caption, listener, fn, interrupted),
            changeListener)
    }

    override fun onResumableUploadSessionFailure(statusCode: Int, statusText: String) {
        // With a null listener the failure is dropped, and the interrupted entry is left in the
        // client's list.
        listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
    }
}
