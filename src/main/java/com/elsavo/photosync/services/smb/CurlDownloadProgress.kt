/*
 * Forwards curl progress for one remote file to a download listener, truncating the byte counts
 * from doubles to longs.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.curl.Curl
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class CurlDownloadProgress(
    private val listener: AbstractPhotoSyncTransferClient.DownloadFileListener?,
    private val remoteFile: RemoteFile
) : Curl.Progress {

    override fun callback(dltotal: Double, dlnow: Double, ultotal: Double, ulnow: Double): Int {
        // The listener must be non-null; a null listener throws on the first progress callback.
        listener!!.onFileDownloadProgress(remoteFile, dlnow.toLong(), dltotal.toLong())
        return 0 // If the function should abort any value != 0 can be returned
    }
}
