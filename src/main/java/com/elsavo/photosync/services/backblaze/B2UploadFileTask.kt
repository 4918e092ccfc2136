/*
 * Uploads one media file to a Backblaze B2 upload URL in a single POST. Its metadata (token,
 * encoded file name, MIME type, SHA-1) goes into the request headers. invoke() builds the request,
 * stores the call on the client and enqueues it, so it returns before the transfer ends.
 * B2UploadFileCallback receives the outcome, while progress is reported through changeListener as
 * a fraction of fileLen.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.extensions.urlPathEncode
import com.elsavo.httptools.TransferProgressRequestBody
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity

import java.net.URL
import java.util.Date
import java.util.HashMap

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.apache.log4j.Logger

/**
 * Holds every input of one upload. Nothing runs until invoke() is called.
 */
class B2UploadFileTask(
    private val uploadUrl: String,
    private val uploadToken: String,
    private val prefix: String,
    private val fn: String,
    private val mediaFile: MediaFile,
    private val client: BackblazeRESTClient,
    private val fileLen: Long,
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val bucketID: String,
    private val localpath: String,
    private val creationDate: Date
) {
    /**
     * Reports synchronously only when the local file is missing. Every other outcome arrives later
     * through the enqueued callback.
     */
    operator fun invoke() {
        // no query parameters are sent, all values go into the headers
        val queryParams: MutableMap<String, String> = HashMap()
        val upUrl = URL(uploadUrl)
        var requestParams: MutableMap<String, String> = HashMap()
        requestParams["Authorization"] = uploadToken
        // A non-empty prefix is joined to fn as a path component before encoding. With an empty
        // prefix only fn is encoded, so the stored name has no leading separator.
        requestParams["X-Bz-File-Name"] = if (prefix.isNotEmpty()) { prefix.stringByAddingPathComponent(fn).urlPathEncode() } else { fn.urlPathEncode() }
        requestParams["Content-Type"] = mediaFile.mimetype
        // The result may be null, which sends control to the failure branch below instead of
        // building a request.
        val file = mediaFile.getAsFile()
        // Without a local file nothing is sent and the failure is reported.
        if (file != null) {
            try {
                // If hashing throws, the error is only logged and the request still goes out
                // without the X-Bz-Content-Sha1 header.
                val sha = client.sha1HashForFile(file)
                requestParams["X-Bz-Content-Sha1"] = sha
            } catch (e: Exception) {
                Logger.getLogger(BackblazeRESTClient.TAG).error(
                    PhotoSyncApp.getExceptionMessage(
                        e,
                        "Cannot create a temp copy of the inputfile $mediaFile"
                    )
                )
            }

            val contentLength = 40 + fileLen
            requestParams["Content-Length"] = contentLength.toString()
            val httpUrl = upUrl.toHttpUrlOrNull()
            // toHttpUrlOrNull returns null for anything but an http or https URL, so uploadUrl
            // must use one of those schemes or this line throws.
            val builder = httpUrl!!.newBuilder()
            for ((key, value) in queryParams) {
                builder.addQueryParameter(key, value)
            }
            // Progress ignores total and divides by fileLen. For example, 2,500,000 bytes sent of
            // 10,000,000 reports 0.25.
            val body = TransferProgressRequestBody(file.asRequestBody(mediaFile.mimetype.toMediaType()))
            { current, total ->
                changeListener?.onChange(current.toDouble() / fileLen)
            }
            val requestBuilder = Request.Builder()
                .url(builder.build())
                .method("POST", body)
            for ((key, value) in requestParams) {
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()

            // Replaces whatever call the client held before with this upload's call.
            client.uploadCall = client.getRESTClient().newCall(request)
            client.uploadCall?.enqueue(B2UploadFileCallback(listener, mediaFile, client, bucketID, fn, fileLen, localpath, prefix, creationDate, changeListener))
        } else {
            // The code 400 is used here for a local condition, not for a server reply.
            listener?.onFileUploadFailure(mediaFile, 400, "Local file not available")
        }
    }
}
