/*
 * Creates nested folders one level at a time. Each success takes the first name off the shared,
 * mutated folders list and pairs it with the new folder's id as a ComplexPath. It then asks the
 * client to create the remaining names under that path. A failure is forwarded and ends the chain.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.services.ComplexPath

internal class RecursiveCreateFolderListener(private val listener: PCloudRESTClient.CreateFolderListener?, private val folders: MutableList<String>, private val client: PCloudRESTClient): PCloudRESTClient.CreateFolderListener {
    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        listener?.onCreateFolderFailure(statusCode, statusText)
        return
    }

    override fun onCreateFolderSuccess(folderId: String, exists: Boolean) {
        ComplexPath(folders.first(), folderId).also { path ->
            folders.removeAt(0)
            client.createFolders(path.toString(), folders, listener)
        }
    }

}
