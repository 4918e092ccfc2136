/*
 * Creates a folder path level by level: each success drops the handled name from the shared list
 * and continues with the remaining names under the new folder id.
 */
package com.elsavo.photosync.services.box

internal class ChainedCreateFolderListener(private val folders: ArrayList<String>,
    private val boxClient: BoxRESTClient,
    private val listener: BoxRESTClient.CreateFolderListener?
) : BoxRESTClient.CreateFolderListener {
    override fun onCreateFolderSuccess(folderId: String) {
        folders.removeAt(0)
        boxClient.createFolders(folderId, folders, listener)
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        // A failure at any level stops the chain.
        listener?.onCreateFolderFailure(statusCode, statusText)
    }
}
