/*
 * Walks down a list of folder names one level at a time, reusing or creating each one. After each
 * level, it calls client.createFolders again with the new parent id and the shortened list. The
 * folders list is shared and mutated, because each step removes its head before recursing. The
 * same outer listener is passed down every level, so only the final outcome or a failure reaches
 * it.
 */
package com.elsavo.photosync.services.googledrive

internal class CreateFoldersListener(
    private val folders: ArrayList<String?>,
    private val client: GoogleDriveRESTClient,
    private val listener: GoogleDriveRESTClient.CreateFolderListener?,
    private val fileId: String,
    private val driveId: String?,
) : GoogleDriveRESTClient.FolderExistsListener {
    /**
     * The existence check succeeded and fid/did identify that folder. Drop it and continue from
     * there, so the next name becomes a child of fid.
     */
    override fun onFolderExistsSuccess(fid: String, did: String?) {
        folders.removeAt(0)
        client.createFolders(fid, did, folders, listener)
    }

    /**
     * Creates folders[0] under fileId/driveId, the parent this step started from.
     */
    override fun onFolderExistsFailure() {
        client.createFolder(
            fileId, driveId, folders[0],
            object : GoogleDriveRESTClient.CreateFolderListener {
                override fun onCreateFolderSuccess(fid: String, did: String?) {

                    // Continue creating remaining folders
                    folders.removeAt(0)
                    client.createFolders(fid, did, folders, listener)

                }

                // A creation failure stops the chain here, and its status goes straight to the
                // outer listener.
                override fun onCreateFolderFailure(statusCode2: Int, statusText2: String) {
                    listener?.onCreateFolderFailure(statusCode2, statusText2)
                }
            }
        )
    }

}
