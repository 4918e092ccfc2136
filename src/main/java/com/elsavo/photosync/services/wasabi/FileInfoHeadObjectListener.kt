/*
 * Adapts a HEAD-object result to a file-info listener. It reports the remote size when the object
 * is found and size 0 otherwise. The ETag is not used.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class FileInfoHeadObjectListener(private val listener:AbstractPhotoSyncTransferClient.FileInfoListener): WasabiRESTClient.IHeadObjectListener {
    override fun onHeadObjectSuccess(found: Boolean, fs: Long, etag: String) {
        if (found) {
            listener.onFileInfo(true, fs)
        } else {
            listener.onFileInfo(false, 0)
        }
    }

    override fun onHeadObjectFailure(e: Exception) {
        listener.onFileInfoFailure(e)
    }
}
