/*
 * Creates folders one after another: each success re-enters client.createFolders, and any failure
 * goes to the outer listener.
 */
package com.elsavo.photosync.services.onedrive

import kotlin.collections.ArrayList

class CreateFoldersListener(val folders: ArrayList<String>, val client: OneDriveRESTClient, val listener: OneDriveRESTClient.CreateFolderListener?) : OneDriveRESTClient.CreateFolderListener {
    override fun onCreateFolderSuccess(folderId: String) {
        // Drops the head of the shared list and passes the new folder's id with the remaining
        // names to client.createFolders; removeAt(0) throws on an empty list.
        folders.removeAt(0)
        client.createFolders(folderId, folders, listener)
    }

    override fun onCreateFolderFailure(statusCode2: Int, statusText2: String) {
        listener?.onCreateFolderFailure(statusCode2, statusText2)
    }
}
