package com.elsavo.photosync.services.smugmug

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File

/**
 * Resolves the download URL of the file and starts the download.
 *
 * @param listener: the DownloadFileListener that will receive progress updates
 * @param remoteFile: the remote file
 * @param client: the SmugMugRESTClient that does the actual work
 * @param length: number of bytes to download, or 0 for the whole file
 * @param offset: byte offset to start the download at
 * @param tempfile: the temporary file to write to
 * @param task: the CoroutinesAsyncTask
 *
 */
class DownloadSmugMugFileResponseListener(
    private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?, 
    private val remoteFile: RemoteFile, 
    private val client: SmugMugRESTClient, 
    private val length: Long, 
    private val offset: Long, 
    private val tempfile: File, 
    private val task: CoroutinesAsyncTask<*, *, *>?
) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
    
    /**
     * remoteFile must be a SmugMugFile; the cast below throws ClassCastException otherwise.
     */
    override fun onJSONObjectResponseSuccess(jsonObject: JSONObject) {
        
        // jsonObject contains download URL
        (remoteFile as SmugMugFile).setDownloadUri(jsonObject)
        val imageDownloadURL = remoteFile.downloadUrl

        val downloadClient = client.newClient()

        val requestBuilder = Request.Builder()
            .url(imageDownloadURL!!)
            .header("Authorization", String.format("Bearer %1\$s", client.accessToken))
        // The range is inclusive at both ends: offset 100 and length 50 request bytes=100-149.
        // With length 0 or less, no header is sent and the whole file is fetched.
        if (length > 0) {
            requestBuilder.header("range", "bytes=$offset-" + (length + offset - 1))
        }
        val request = requestBuilder.get().build()
        val downloadCall = downloadClient.newCall(request)
        // The call is passed to its own callback so the copy loop can cancel it; enqueue returns
        // at once and the download runs asynchronously.
        downloadCall.enqueue(DownloadSmugMugFileCallback(tempfile, listener, remoteFile, task, downloadCall))
    }
    
    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        listener?.onFileDownloadFailure(remoteFile, statusCode, statusText)
    }
    
}
