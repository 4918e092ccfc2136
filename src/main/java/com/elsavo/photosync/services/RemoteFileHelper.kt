/*
 * Holds the shared list of remote files for the current folder and finds one by file identifier.
 * remoteFileWithId returns the first match in list order, or null when the list is empty or
 * nothing matches.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.RemoteFile

object RemoteFileHelper {
    val currentFolderContent: ArrayList<RemoteFile> = ArrayList<RemoteFile>()

    fun remoteFileWithId(fileid: String): RemoteFile? {
        val filteredFiles = ArrayList<RemoteFile?>()

        for (rf in currentFolderContent) {
            if (rf.getFileIdentifier() == fileid) {
                filteredFiles.add(rf)
            }
        }

        return if (filteredFiles.size > 0) {
            filteredFiles.get(0)
        } else {
            null
        }
    }
}
