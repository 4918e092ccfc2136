/*
 * Handles the asynchronous folder-listing reply. The body is parsed into RESlistfolder. A result
 * code of 0 turns the folder's non-hidden entries into PCloudFile objects, and any other code is
 * reported with the client's error text. On success the shared
 * RemoteFileHelper.currentFolderContent is refilled with the new list before the listener is told.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.RemoteFileHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import java.io.IOException

class PCloudLoadDirectoryCallback(private val listener: PCloudRESTClient.LoadDirectoryListener?, private val client: PCloudRESTClient) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Network failures are logged and reported with code -1, since no pCloud result code
        // exists.
        Logger.getLogger(PCloudRESTClient.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot list folder"))
        listener?.onLoadDirectoryFailure(-1, PhotoSyncApp.getExceptionMessage(e, "Cannot list folder"))
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        response.body?.let {
            // A parse failure becomes null, which skips the result handling below.
            val slistfolder = try { client.kotlinJSONMapper.readValue(it.string(), RESlistfolder::class.java) } catch (e: IOException) { null }
            slistfolder?.result?.toInt()?.let { res ->
                when (res) {
                    0 -> {
                        slistfolder.metadata?.let { metadata ->
                            val folderContent = java.util.ArrayList<PCloudFile>()
                            metadata.contents?.forEach { file ->
                                val pCloudFile = PCloudFile(file, metadata.name ?: "")
                                if (!pCloudFile.isHidden()) {
                                    folderContent.add(pCloudFile)
                                }
                            }
                            // The shared list is touched only after the whole listing is built, so
                            // an exception inside the loop leaves its previous contents in place.
                            RemoteFileHelper.currentFolderContent.clear()
                            RemoteFileHelper.currentFolderContent.addAll(folderContent)
                            listener?.onLoadDirectorySuccess(folderContent)
                        }
                    }
                    else -> listener?.onLoadDirectoryFailure(res, client.pCloudErrorText(res))
                }
            }
        } ?: run {
            // -1 marks failures with no pCloud result code: here, a missing or unreadable body.
            listener?.onLoadDirectoryFailure(-1, "Error listing folder")
        }
    }
}
