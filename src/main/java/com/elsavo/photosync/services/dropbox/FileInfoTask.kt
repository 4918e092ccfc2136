/*
 * Looks up one remote file by joining path and fileName. It reports to the listener whether the
 * file exists and its length, or false with length 0 when the client returns no entry.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.json.JSONObject

internal class FileInfoTask(private val path: String, private val fileName: String, private val client: DropboxRESTClient, private val listener: AbstractPhotoSyncTransferClient.FileInfoListener) {


    suspend fun run() {
        val fileInfo = JSONObject()
        fileInfo.put("fullpath", path?.stringByAddingPathComponent(fileName))
        // fileExists returns the entry JSON or null; the length is read by wrapping the returned
        // entry in a new DropboxFile.
        val entry = client.fileExists(DropboxFile(fileInfo), false)
        if (entry != null) {
            listener.onFileInfo(true, DropboxFile(entry).length)
            return
        }
        listener.onFileInfo(false, 0)
    }
}
