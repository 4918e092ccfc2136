/*
 * When folder content has loaded, replaces the shared RemoteFileHelper.currentFolderContent with
 * the collected files and forwards them to the directory listener; failures pass through with
 * their status unchanged.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.RemoteFileHelper
import java.util.ArrayList

class LoadDirectoryWithoutSharedListener(private val files: ArrayList<RemoteFile>, private val listener: OneDriveRESTClient.LoadDirectoryListener?) : OneDriveRESTClient.FolderContentListener {
    override fun onFolderContentSuccess() {
        RemoteFileHelper.currentFolderContent.clear()
        RemoteFileHelper.currentFolderContent.addAll(files)
        if (listener != null) {
            // The cast is unchecked under erasure, so the list is passed on as it is and its
            // elements are not checked to be OneDriveFile.
            listener.onLoadDirectorySuccess(files as ArrayList<OneDriveFile>)
        }
    }

    override fun onFolderContentFailure(statusCode: Int, statusText: String) {
        listener?.onLoadDirectoryFailure(statusCode, statusText)

    }
}
