/*
 * Runs once an access token is available and starts folder creation by checking whether the folder
 * already exists under the given local path. The token is handed on to CreateFolderJsonListener
 * for the later create request.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import org.apache.log4j.Logger

class CreateFolderTokenListener(val listener: OneDriveRESTClient.CreateFolderListener?, val folder: String, val localpath: String?, val client: OneDriveRESTClient) : AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex != null) {
            if (listener != null) {
                // -1 reports that no request was made because the token could not be obtained.
                listener?.onCreateFolderFailure(-1, "Cannot refresh access token")
                return
            }
        }

        Logger.getLogger(OneDriveRESTClient.TAG).debug(PhotoSyncApp.logInfo + String.format("Create a folder %1\$s in %2\$s", folder, localpath))

        val targetDir = client.fixLocalPath(localpath)

        client.folderExists(localpath, folder, CreateFolderJsonListener(listener, client, folder, targetDir, accessToken))
    }

}
