/*
 * Handles the OkHttp result of the file POST. Transport errors and unsuccessful responses become
 * upload failures, and a successful body is parsed as the new photo's numeric id. With a positive
 * id and a caption, the caption is written through client.updatePhoto and
 * ZenfolioRESTClientUpdatePhotoListener reports success; without a caption, success is reported at
 * once.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.IOException
import java.io.UnsupportedEncodingException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger

internal class ZenfolioRESTClientUploadCallback(private val client: ZenfolioRESTClient, private val listener: UploadFileListener?, private val mediaFile: MediaFile, private val caption: String?, private val fn: String) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
        // A cancelled OkHttp call also arrives here, so after a user cancel the error is only
        // logged and not reported.
        if (!client._canceledUpload) {
            listener?.onFileUploadFailure(mediaFile, -1, PhotoSyncApp.getExceptionMessage(e, "Upload error: "))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            // The error text falls back to the status code; for example, an empty 500 body becomes
            // "Upload error 500".
            var body = response.body?.string() ?: "Upload error"

            if (body.isNullOrEmpty()) {
                body = "Upload error " + response.code
            }

            Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + body)
            listener?.onFileUploadFailure(mediaFile, response.code, body)
        } else {
            var body = ""
            var photoId = 0L
            // A body that is not a whole number, such as "abc", makes toLong throw and leaves
            // photoId at 0, so the check below treats the upload as failed.
            try {
                body = response.body?.string() ?: ""
                photoId = body.toLong()
            } catch (_: UnsupportedEncodingException) {
            } catch (_: NumberFormatException) {
            }
            response.close()
            if (body.isNotEmpty() && photoId > 0) {
                if (caption != null) {
                    // The caption-target preference defaults to "title". A value of "title" fills
                    // the title, "caption" fills the description, and any other value sets
                    // neither.
                    val title = if (PhotoSyncPrefs.getStringPreference(client.serviceConfiguration, ZenfolioRESTClient.PREFERENCE_CAPTION_TARGET, "title") == "title") caption else null
                    val description = if (PhotoSyncPrefs.getStringPreference(client.serviceConfiguration, ZenfolioRESTClient.PREFERENCE_CAPTION_TARGET, "title") == "caption") caption else null
                    client.updatePhoto(photoId, title, description, null, null, null, fn, ZenfolioRESTClientUpdatePhotoListener(listener, fn, response, body))
                } else {
                    listener?.onFileUploadSuccess(fn, response.code, body)
                }
            } else {
                Logger.getLogger(ZenfolioRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + "Upload error")
                listener?.onFileUploadFailure(mediaFile, -1, "Upload error")
            }
        }
    }

}
