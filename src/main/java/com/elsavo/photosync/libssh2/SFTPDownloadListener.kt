/*
 * Callback for downloads: onDownload receives data bytes, and onProgress receives a written count.
 */
package com.elsavo.photosync.libssh2

interface SFTPDownloadListener {
    public fun onDownload(data:ByteArray):Int
    public fun onProgress(written:Long)
}
