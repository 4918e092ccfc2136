/*
 * Turns a directory listing into an album lookup by scanning the loaded files for one whose
 * filename equals the local path, then reporting either that file or that none matched.
 */
package com.elsavo.photosync.services.googleplus

internal class FindAlbumWithNameLoadListener(private val localpath: String, private val listener: GooglePlusRESTClient.FindAlbumListener) : GooglePlusRESTClient.LoadDirectoryListener {

    override fun onLoadDirectorySuccess(files: ArrayList<GooglePlusFile>, nextPageToken: String?) {
        var albumfound = false
        val iterator = files.iterator()
        while (iterator.hasNext()) {
            val file = iterator.next()

            if (file.filename == localpath) {
                listener.onAlbumFound(file)
                albumfound = true
                // Only the first match is reported, so later files with the same name are ignored.
                break
            }
        }
        if (!albumfound) {
            listener.onAlbumNotFound()
        }
    }

    /**
     * A load failure is reported the same way as a missing album.
     */
    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        listener.onAlbumNotFound()
    }

}
