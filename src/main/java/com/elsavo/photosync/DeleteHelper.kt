/*
 * Holds a process-wide queue of media files to delete, which callers fill, read as URIs and clear.
 */
package com.elsavo.photosync

import android.net.Uri
import com.elsavo.photosync.media.MediaFile

object DeleteHelper {

    private val filesToDelete = ArrayList<MediaFile>()
    fun getHasItemsToDelete(): Boolean {
        return filesToDelete.size > 0
    }

    fun clear() {
        filesToDelete.clear()
    }

    fun addFileToDelete(mf: MediaFile) {
        filesToDelete.add(mf)
    }

    /**
     * Builds a new list on every read, one entry per queued file, in order and with duplicates
     * kept; files without a URI get a placeholder, so positions still match the queue.
     */
    val mediaFilesToDelete: kotlin.collections.List<Uri>
        get() {
            val uriList: MutableCollection<Uri> = ArrayList(filesToDelete.size)
            for (mf in filesToDelete) {
                var uri = mf.uri
                if (uri == null) { // Placeholder for files without a URI
                    uri = Uri.parse("file://empty")
                }
                uriList.add(uri)
            }
            return uriList as kotlin.collections.List<Uri>
        }
}
