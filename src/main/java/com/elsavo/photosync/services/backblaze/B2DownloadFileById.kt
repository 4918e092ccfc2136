/*
 * Downloads one Backblaze B2 file by its identifier into a local file, either whole or as a byte
 * range, and reports the outcome through the listener. The access token is refreshed first, and
 * only on success is the GET request built, with fileId as a query parameter and the refreshed
 * token as the Authorization header. OkHttp runs the call asynchronously, so the download
 * callbacks arrive on OkHttp's threads. The body is streamed to disk in chunks while progress is
 * reported. An optional task is polled, so a cancelled task stops the transfer, deletes the
 * partial file and calls no listener method.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.administration.TemporaryDataManager

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.HashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response

import okio.BufferedSink
import okio.buffer
import okio.sink

internal fun b2DownloadFileById(
    client: BackblazeRESTClient,
    inDestinationLocalFile: File?,
    listener: BackblazeRESTClient.IB2DownloadToTempFileListener?,
    file: BackblazeFile,
    forProgressiveImageGeneration: Boolean,
    length: Long,
    offset: Long,
    task: CoroutinesAsyncTask<*, *, *>?
) {
    // Without a destination from the caller, a new temporary file with the .tmp suffix receives
    // the download, and the caller learns of it only through onDownloadSuccess.
    val destinationLocalFile = inDestinationLocalFile ?: TemporaryDataManager.getTemporaryFile(".tmp")

    client.refreshAccessToken(object : BackblazeRESTClient.IB2RefreshAccessTokenListener {
        override fun onRefreshAccessTokenSuccess() {

            // Set parameters
            val parameters: MutableMap<String, String> = HashMap()
            // The !! throws if the file has no unique identifier, inside the refresh callback and
            // before any request is made.
            parameters["fileId"] = file.getUniqueIdentifier()!!

            val url = URL(client.downloadUrlForFunction("b2_download_file_by_id"))

            // Add header fields
            val headerFields: MutableMap<String, String> = HashMap()
            headerFields["Authorization"] = client.authToken
            if (forProgressiveImageGeneration && file.canHaveEXIFThumbnail()) {
                // Requests only bytes 0 through 131071, the first 131072 bytes, when generating a
                // progressive image for a file that can have an EXIF thumbnail.
                headerFields["Range"] = "bytes=0-131071"
            }
            if(length > 0) {
                // An explicit length replaces any Range set above, and the end is inclusive, so
                // offset 100 with length 50 gives bytes=100-149; a length of zero or less leaves
                // the earlier choice in place.
                headerFields["Range"] = "bytes="+offset+"-"+(offset + length - 1)
            }

            val httpUrl = url.toHttpUrlOrNull()
            // checkNotNull throws IllegalStateException when the download URL does not parse as an
            // http or https URL.
            val urlBuilder = checkNotNull(httpUrl).newBuilder()

            // Set all request parameters
            for ((key, value) in parameters) {
                urlBuilder.addQueryParameter(key, value)
            }

            val requestBuilder: Request.Builder = Request.Builder()
                .url(urlBuilder.build())
                .method("GET", null)

            for ((headerKey, headerValue) in headerFields) {
                requestBuilder.addHeader(headerKey, headerValue)
            }

            val requestObject: Request = requestBuilder.build()
            val downloadCall = client.getRESTClient().newCall(requestObject)

            downloadCall.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    listener?.onDownloadFailure(e)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Any 2xx code counts as success, including 206 Partial Content, which is
                    // returned for a Range request.
                    if (response.code in 200..299) {
                        response.body?.let { responseBody ->
                            destinationLocalFile?.let { localFile ->
                                val bufferedSource = responseBody.source()
                                val bufferedSink: BufferedSink = localFile.sink().buffer()

                                var readCount: Long
                                var downloadCount = 0L
                                val bufferSize = (64 * 1024).toLong()
                                // Each read moves up to 64 KiB into the sink's buffer and returns
                                // the byte count, or -1 at end of stream, which ends the loop.
                                while (bufferedSource.read(bufferedSink.buffer, bufferSize).also { readCount = it } != -1L) {
                                    // Cancellation is polled once per chunk: the call is
                                    // cancelled, both streams are closed and the partial file is
                                    // deleted.
                                    if (task != null && task.isCancelled) {
                                        downloadCall.cancel()
                                        bufferedSink.close()
                                        responseBody.close()
                                        localFile.delete()
                                        return
                                    }

                                    // emit writes the buffered chunk to the file, so memory use
                                    // stays near one chunk.
                                    bufferedSink.emit()

                                    downloadCount += readCount
                                    // The total passed is always file.length, whatever Range
                                    // header was sent.
                                    listener?.onDownloadProgress(downloadCount, file.length)
                                }
                                bufferedSink.flush()
                                bufferedSink.close()
                                responseBody.close()
                                // A second check catches cancellation that happens after the last
                                // chunk has been read, and the file is still deleted.
                                if (task != null && task.isCancelled) {
                                    localFile.delete()
                                    return
                                }
                                listener?.onDownloadSuccess(localFile)
                            }
                        }
                    } else {
                        // Failed
                        response.body?.let { responseBody ->
                            val responseBodyString = responseBody.string()

                            // Parse the response
                            val errorResponse: B2Error? = runCatching { client.kotlinJSONMapper.readValue(responseBodyString, B2Error::class.java) }.getOrNull()
                            // Uses the B2 error message when the body parses as B2Error; an
                            // unparsable or missing body gets the generic message instead.
                            errorResponse?.let { errorObject ->
                                listener?.onDownloadFailure(Exception(errorObject.message))
                            } ?: listener?.onDownloadFailure(Exception("Error downloading file"))
                        } ?: listener?.onDownloadFailure(Exception("Error downloading file"))
                    }
                }
            })
        }

        // When the refresh fails, no request is made and the refresh exception reaches the
        // listener unchanged.
        override fun onRefreshAccessTokenFailure(e: Exception) {
            listener?.onDownloadFailure(e)
        }
    })
}
