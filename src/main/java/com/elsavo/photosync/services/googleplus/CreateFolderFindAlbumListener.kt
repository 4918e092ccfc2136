/*
 * After an album lookup, reports a found album as created, using its filename and full path, and
 * calls _createFolder with the same folder and listener only when no album is found.
 */
package com.elsavo.photosync.services.googleplus

internal class CreateFolderFindAlbumListener(
    private val listener: GooglePlusRESTClient.CreateFolderListener?,
    private val client: GooglePlusRESTClient,
    private val folder: String,
) : GooglePlusRESTClient.FindAlbumListener {

    override fun onAlbumFound(album: GooglePlusFile) {
        listener?.onCreateFolderSuccess(album.filename, album.fullpath)
    }

    override fun onAlbumNotFound() {
        client._createFolder(folder, listener)
    }
}
