/*
 * Turns a JSON reply into a stream URL for a remote file. On success the reply is stored on the
 * file as its download URI and the stream listener is told; on failure only the listener is told.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import org.json.JSONObject

class StreamUrlResponseListener(
    private val listener: AbstractPhotoSyncTransferClient.StreamUrlListener,
    private val file: RemoteFile?
) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        (file as SmugMugFile).setDownloadUri(response)
        // The cast before this call requires file to be a non-null SmugMugFile; otherwise it
        // throws and the listener is not notified.
        listener.onStreamUrlSuccess()
    }

    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        listener.onStreamUrlFailure()
    }
}
