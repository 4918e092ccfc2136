/*
 * Uploads a media file into a remote folder, first resolving a filename when overwriting is off.
 * With overwrite on, it uploads under the given name straight away; otherwise it asks the client
 * whether a file with that name and size exists, skips identical files and uploads under the name
 * the response returns.
 */
package com.elsavo.photosync.services.backblaze

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.JSONObjectResponseListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.UploadFileListener
import com.elsavo.photosync.services.ProgressRequestEntity.UploadListener
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.util.Date

import org.json.JSONObject

suspend fun uploadFileToFolderTask(mediaFile: MediaFile, client: BackblazeRESTClient, localpath: String, folder: String, fn: String, creationDate: Date, listener : UploadFileListener?, changeListener: UploadListener?) {
    var filename = fn
    val contentLength = mediaFile.calculateLength()
    val configuration = client.serviceConfiguration
    // With no service configuration nothing is uploaded and no listener is called.
    configuration?.let {
        if (!PhotoSyncPrefs.getFileOverwrite(it)) {
            // Check if the file already exists and get a safe filename if necessary
            client.getSafeFilenameIfFileWithDifferentSizeAndNameExists(it,localpath.stringByAddingPathComponent(folder),fn,contentLength, 1, object: JSONObjectResponseListener {
                override fun onJSONObjectResponseFailure(statusCode: Int, responseMessage: String) {
                    // Any lookup failure is reported as status 400, whatever statusCode the client
                    // gave.
                    listener?.onFileUploadFailure(mediaFile,400,"Couldn't get safe filename")
                }

                override fun onJSONObjectResponseSuccess(response: JSONObject) {
                    val responseJSON = response
                    // Only a file that both exists and is identical is skipped; it is reported as
                    // success under the original name.
                    if (responseJSON.getBoolean("exists") && responseJSON.getBoolean("identical")) {
                        // File already exists and is identical, skip
                        listener?.onFileUploadSuccess(fn,200,"Skipped")
                        return;
                    }
                    filename = responseJSON.getString("filename")
                    client._uploadFileToFolder(mediaFile, filename, localpath, folder, creationDate, contentLength, listener, changeListener)
                }

            })

        } else {
            client._uploadFileToFolder(mediaFile, filename, localpath, folder, creationDate, contentLength, listener, changeListener)
        }
    }
}
