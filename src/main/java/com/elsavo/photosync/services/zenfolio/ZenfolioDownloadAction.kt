/*
 * Downloads a Zenfolio file, or one byte range of it, with an authenticated GET to the file's
 * download URL on a client from ZenfolioRESTClient. execute is the token callback: it either
 * reports an earlier failure or queues the request and returns at once.
 * DownloadFileResponseCallback then handles the response with the listener, temp file, task and
 * call.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.Locale
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Action to download a file from Zenfolio to a temporary file
 *
 */
class ZenfolioDownloadAction(
    private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?,
    private val remoteFile: RemoteFile,
    private val client: ZenfolioRESTClient,
    private val length: Long,
    private val offset: Long,
    private val tempfile: File,
    private val task: CoroutinesAsyncTask<*, *, *>?
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    /**
     * A failure in getting the token reaches the listener with code -1 and the exception message,
     * or "unauthorized" when the message is null.
     */
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.getLogInfo()))
            if (listener != null) {
                listener.onFileDownloadFailure(remoteFile, -1, ex.message ?: "unauthorized")
                return
            }
        }

        val okClient = client.newClient()

        val jo = JSONObject()
        try {
            jo.put("path", remoteFile.fullpath)
        } catch (e: JSONException) {
            // ignore
        }

        // The cast requires a ZenfolioFile whose downloadUrl is set, and the token header takes
        // client.authToken rather than the accessToken argument.
        val requestBuilder = okhttp3.Request.Builder()
            .url((remoteFile as ZenfolioFile).downloadUrl!!)
            .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
            .header("X-Zenfolio-User-Agent", String.format(Locale.getDefault(), "%1\$s %2\$s", "PhotoSync", PhotoSyncApp.getAppVersionString()))
            .header("X-Zenfolio-Token", client.authToken)

        // The end of an HTTP range is inclusive, so offset 100 and length 50 give "bytes=100-149".
        // A length of zero or less sends no range header and asks for the whole file.
        if (length > 0) {
            requestBuilder.header("range", "bytes=" + offset + "-" + (length + offset - 1))
        }
        val request = requestBuilder.get().build()

        val call = okClient.newCall(request)

        call.enqueue(DownloadFileResponseCallback(listener, remoteFile, tempfile, task, call))
    }
}
