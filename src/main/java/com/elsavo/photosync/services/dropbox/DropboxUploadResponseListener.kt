/*
 * Turns a JSON response into an upload outcome. A success flagged "identical" is reported to the
 * listener with the response's filename, 200 and "success". Any other success passes the stored
 * upload arguments to the client's _uploadFileToFolder, using the response's filename as uID.
 * Failures are forwarded to the listener with their status code.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendListener
import java.util.Date
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * targetFolder's element is read when the response arrives, not when this listener is built.
 */
class DropboxUploadResponseListener(private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?, private val mediaFile: MediaFile, private val client: DropboxRESTClient, private val localPath: DropboxFile, private val targetFolder: Ref.ObjectRef<String>, private val folder: String?, private val fileLen: Long, private val creationDate: Date?, private val changeListener: ProgressRequestEntity.UploadListener?, private val sendListener: SendListener?) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
    override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
        var status = statusCode
        if (client.accessToken.isEmpty()) {
            // Without an access token the failure is reported as an authentication error
            status = DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED
        }
        listener?.onFileUploadFailure(mediaFile, status, statusText)
    }

    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        // optBoolean gives false when "identical" is absent, so such responses take the upload
        // path.
        val isIdentical = response.optBoolean("identical")
        if (isIdentical) {
            // With no listener, an identical file is neither uploaded nor reported.
            if (listener != null) {
                val filename = response.optString("filename")
                listener.onFileUploadSuccess(filename,
                    200,
                    "success")
            }
        } else {
            // A missing "filename" gives an empty uID.
            val uID = response.optString("filename", "")
            client._uploadFileToFolder(mediaFile,
                uID,
                localPath,
                targetFolder.element,
                folder,
                fileLen,
                creationDate,
                listener,
                changeListener,
                sendListener)
        }
    }

}
