/*
 * Starts folder creation once an access token is available. It joins the parent's full path with
 * the new folder name and wraps the result in a DropboxFile, then asks the REST client whether
 * that path already exists. CreateFolderFileExistsListener receives the answer and either reports
 * the existing entry or sends the create request with the same token.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.apache.log4j.Logger
import org.json.JSONObject

internal class CreateFolderAccessTokenAction(
    private val localpath: DropboxFile,
    private val folder: String,
    private val restClient: DropboxRESTClient,
    private val listener: DropboxRESTClient.CreateFolderListener?
) :
    AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    private val TAG: String? = DropboxRESTClient.TAG

    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex == null) {
            val jsonObject = JSONObject()
            jsonObject.put("fullpath", stringByAddingPathComponent(localpath.fullpath, folder))
            val newFolder = DropboxFile(jsonObject)

            restClient.fileExists(newFolder, true, CreateFolderFileExistsListener(listener, restClient, newFolder, accessToken))
        } else {
            Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(ex, PhotoSyncApp.logInfo))
            // A token failure never reaches the network, and the caller sees status -1.
            listener?.onCreateFolderFailure(-1, "unauthorized")
        }
    }
}
