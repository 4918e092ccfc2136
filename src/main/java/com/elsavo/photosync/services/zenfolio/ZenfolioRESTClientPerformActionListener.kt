/*
 * Runs once an access token has been requested for an upload. On error it reports a failure;
 * otherwise it builds a POST to the upload endpoint for the file's media type, streams the file
 * through a progress-reporting body, and enqueues it. ZenfolioRESTClientUploadCallback receives
 * the result and finishes the flow. The call is stored in client.uploadCall, which is state shared
 * with the client.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.httptools.TransferProgressRequestBody
import com.elsavo.httptools.asRequestBody
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.ProgressRequestEntity.UploadListener
import com.elsavo.photosync.services.SendListener
import java.util.Date
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.apache.log4j.Logger
import org.json.JSONObject

internal class ZenfolioRESTClientPerformActionListener(private val listener: UploadFileListener?, private val mediaFile: MediaFile, private val client: ZenfolioRESTClient, private val sendListener: SendListener?, private val urls: JSONObject, private val fn: String, private val creationDate: Date, private val changeListener: UploadListener?, private val caption: String?) : PerformActionWithAccessTokenListener {

    override fun execute(accessToken: String?, ex: Exception?) {
        // A token failure ends the upload here. The listener gets status -1 and the exception's
        // message, or "unauthorized" when the message is null.
        if (ex != null) {
            val uploadListener = listener
            val file = mediaFile
            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.getLogInfo()))

            uploadListener?.onFileUploadFailure(file, -1, ex.message ?: "unauthorized")
            return
        }
        // The cancel flag is cleared when uploadFileToFolder starts this upload, so a cancel made
        // while the upload URLs or the access token were fetched stops it here.
        sendListener?.onHideAdditionalInformation()
        if (!client._canceledUpload) {
            val httpClient = client.newClient()
            // Each media type has its own upload endpoint
            val uploadUrl = if (mediaFile.isVideo()) {
                urls.optString("video")
            } else if (mediaFile.isRAW()) {
                urls.optString("raw")
            } else {
                urls.optString("photo")
            }
            val url = uploadUrl.toHttpUrl()
            // Only scheme, host, port and path segments are copied from the chosen URL, so any
            // query it already had is dropped before filename and modified are added.
            val builder = HttpUrl.Builder().scheme(url.scheme).host(url.host).port(url.port)
            for (segment in url.pathSegments) {
                builder.addPathSegment(segment)
            }
            builder.addQueryParameter("filename", fn)
            // modified carries the file's creation date as formatted by client.toRFC1123.
            builder.addQueryParameter("modified", client.toRFC1123(creationDate))
            // The wrapped body reports each write to ZenfolioRESTClientProgressFunction, which
            // turns it into a fraction of the content length.
            val body = TransferProgressRequestBody(mediaFile.asRequestBody(), ZenfolioRESTClientProgressFunction(changeListener))
            // The call must be stored on the client before the next line, because enqueue is
            // invoked through client.uploadCall rather than through a local variable.
            client.uploadCall = httpClient.newCall(Request.Builder().url(builder.build())
                .header("Content-Type", mediaFile.mimetype).header("Content-Length", mediaFile.size.toString())
                .header("User-Agent", PhotoSyncApp.getAppUserAgentString())
                .header("X-Zenfolio-User-Agent", PhotoSyncApp.getAppUserAgentString())
                .header("X-Zenfolio-Token", client.authToken).post(body).build())
            // enqueue returns at once and OkHttp runs the request on its own thread. The callback
            // gets the listener, file, caption and name so it can report the outcome and apply the
            // caption afterwards.
            client.uploadCall!!.enqueue(ZenfolioRESTClientUploadCallback(client, listener, mediaFile, caption, fn))
        }
    }

}
