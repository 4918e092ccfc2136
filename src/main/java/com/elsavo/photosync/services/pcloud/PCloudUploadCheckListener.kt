/*
 * Decides, after the server's duplicate check, whether an upload is needed. An existing identical
 * file is reported as success with HTTP 200 and the text "Skipped"; otherwise the upload runs
 * under the filename the server returned.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ComplexPath
import com.elsavo.photosync.services.ProgressListener
import com.elsavo.photosync.services.SendListener
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Date

internal class PCloudUploadCheckListener(private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?, private val mediaFile: MediaFile, private val fn: String, private val client: PCloudRESTClient, private val fileLen: Long, private val uploadPath: ComplexPath, private val creationDate: Date, private val progressListener: ProgressListener?, private val sendListener: SendListener?) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
        override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
            listener?.onFileUploadFailure(mediaFile, statusCode, statusText)
        }

        override fun onJSONObjectResponseSuccess(response: JSONObject) {
            // Both flags must be true to skip; getBoolean throws JSONException if either key is
            // absent.
            if (response.getBoolean("exists") && response.getBoolean("identical")) {
                listener?.onFileUploadSuccess(fn, HttpURLConnection.HTTP_OK, "Skipped")
            } else {
                // The server's filename is used for the upload instead of fn, while fn is what the
                // skip case reports.
                val fileName = response.getString("filename")
                client._uploadFileToFolder(mediaFile, fileLen, fileName, uploadPath, creationDate, listener, progressListener, sendListener)
            }
        }
}
