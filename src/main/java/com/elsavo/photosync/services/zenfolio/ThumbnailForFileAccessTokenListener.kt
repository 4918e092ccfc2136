/*
 * Downloads the aspect thumbnail of a Zenfolio remote file into a local target file once an access
 * token request completes, then reports the outcome to an optional thumbnail listener. The
 * download runs synchronously on the calling thread through OkHttp, streaming the body to disk and
 * checking an optional coroutine task for cancellation between chunks. The final result is decided
 * by whether the target file exists afterwards, because failed and cancelled downloads delete it.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.apache.log4j.Logger

class ThumbnailForFileAccessTokenListener(
    private val listener: AbstractPhotoSyncTransferClient.ThumbnailFileListener?,
    private val remoteFile: RemoteFile,
    private val targetFile: File?,
    private val client: ZenfolioRESTClient,
    private val task: CoroutinesAsyncTask<*, *, *>?
) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {

    /**
     * Executes the retrieval of the thumbnail for the file.
     */
    override fun execute(accessToken: String?, ex: Exception?) {
        // Execution stops here only when a listener is present to receive the token error; with no
        // listener, the download below is still attempted.
        if (ex != null) {
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo))
            //... or we're unauthorized
            if (null != listener) {
                listener.onThumbnailFailure(-1, ex.message ?: "unauthorized")
                return
            }
        }
        // The cast throws ClassCastException for any RemoteFile that is not a ZenfolioFile.
        val file = remoteFile as ZenfolioFile
        val urlString = file.thumbnailUrlAspect
        // A null or empty URL skips the request entirely and goes to the failure branch at the
        // end.
        if (urlString != null && urlString.isNotEmpty()) {
            if (targetFile != null) {
                val httpClient: OkHttpClient = client.newClient()

                val requestBuilder: Request.Builder = Request.Builder()
                requestBuilder.url(urlString).header("User-Agent", PhotoSyncApp.appUserAgentString)


                // The extra agent header is the text "PhotoSync", a space, then
                // PhotoSyncApp.appVersionString.
                val userAgent: String = String.format(
                    Locale.getDefault(),
                    "%1\$s %2\$s",
                    "PhotoSync",
                    PhotoSyncApp.appVersionString
                )
                requestBuilder.header("X-Zenfolio-User-Agent", userAgent)
                // The token header comes from client.authToken, not from the accessToken argument
                // passed to execute.
                requestBuilder.header("X-Zenfolio-Token", client.authToken)
                requestBuilder.get()

                val call = httpClient.newCall(requestBuilder.build())

                var response: Response? = null
                var writer: FileOutputStream? = null
                try {
                    // Blocks the calling thread until the response arrives; IOExceptions from here
                    // on are handled by the catch below.
                    response = call.execute()
                    // On an HTTP error, the failure callback fires here and the method returns, so
                    // the existence check at the end is never reached.
                    if (!response.isSuccessful) {
                        //bail out in case of an error
                        val errorMsg = "Cannot download file: " + response.message
                        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMsg)
                        file.thumbnailCreationState = 3
                        // delete file on error
                        targetFile.delete()
                        listener?.onThumbnailFailure(-1, "Cannot download file")
                        response.close()
                        return
                    }

                    //save the file contents into the new file
                    val reader: InputStream? = response.body?.byteStream()
                    writer = FileOutputStream(targetFile)
                    val buf = ByteArray(4096)
                    var len: Int
                    // Copies the body in 4096-byte chunks until read returns -1.
                    while (reader?.read(buf).also { len = it!! } != -1) {
                        writer.write(buf, 0, len)
                        if (task != null) {
                            // On cancellation, the writer is closed, the call cancelled and the
                            // partial file deleted. If another chunk then arrives, writing to the
                            // closed FileOutputStream throws IOException, which lands in the catch
                            // below. Either way the file is gone, so the caller sees a failure.
                            if (task.isCancelled && call != null) {
                                writer.close()
                                call.cancel()
                                targetFile.delete()
                            }
                        }
                    }
                    response.close()
                    writer.close()
                } catch (e1: IOException) {
                    // The message includes the HTTP status message only when a response was
                    // already received before the exception.
                    val errorMsg: String = response?.let { "Cannot download thumbnail for file: " + it.message }
                        ?: "Cannot download thumbnail for file"
                    Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMsg)
                    runCatching { writer?.close() }
                    response?.close()
                    // delete file if there was an error downloading it
                    targetFile.delete()
                }
            }
            // Success is judged only by whether the target file exists, so an IOException or
            // cancellation, which both delete the file, are reported as "File does not exist".
            if (targetFile != null) {
                if (targetFile.exists()) {
                    listener?.onThumbnailSuccess(targetFile)
                } else {
                    listener?.onThumbnailFailure(-1, "File does not exist")
                }
            } else {
                listener?.onThumbnailFailure(-1, "File does not exist")
            }
        } else {
            // Reached when thumbnailUrlAspect is null or empty; the same text is logged and passed
            // to the listener.
            val errorMsg =
                "Cannot download thumbnail for file " + file.filename + ": Empty URL"
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMsg)
            file.thumbnailCreationState = 3
            listener?.onThumbnailFailure(
                -1,
                "Cannot download thumbnail for file " + file.filename + ": Empty URL"
            )
        }
    }
}
