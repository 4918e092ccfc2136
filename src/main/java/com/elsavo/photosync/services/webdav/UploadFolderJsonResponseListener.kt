/*
 * Continues an upload once the server has been asked for a safe target name. The JSON answer
 * either shows that an identical file already exists, which is reported as a success with status
 * 200 without any transfer, or supplies the filename under which the client uploads the media
 * file.
 */
package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressRequestEntity
import org.json.JSONObject

class UploadFolderJsonResponseListener(
    private val listener: AbstractPhotoSyncTransferClient.UploadFileListener?,
    private val client: WebDAVRESTClient,
    private val config: ServiceConfiguration,
    private val mediaFile: MediaFile,
    private val localpath: String,
    private val len: Long,
    private val folder: String,
    private val changeListener: ProgressRequestEntity.UploadListener?
) : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
    override fun onJSONObjectResponseSuccess(response: JSONObject) {
        val filename = response.optString("filename")

        // Both flags must be true, so an existing file that differs falls through to an upload
        // under the returned name.
        if (response.optBoolean("exists") && response.optBoolean("identical")) {
            listener?.onFileUploadSuccess(filename, 200, "success")
        } else {
            filename.let {
                client._uploadFileToFolder(
                    config,
                    mediaFile,
                    it,
                    localpath,
                    len,
                    folder,
                    listener,
                    changeListener
                )
            }
        }
    }

    /**
     * A failed name lookup is reported as an upload failure with the lookup's status, and nothing
     * is sent.
     */
    override fun onJSONObjectResponseFailure(statusCode: Int, response: String) {
        if (listener != null) {
            listener.onFileUploadFailure(mediaFile, statusCode, response)
        }
    }
}
