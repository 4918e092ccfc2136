/*
 * Callback for uploads: onUpload takes a byte array, and onProgress reports a written count.
 */
package com.elsavo.photosync.libssh2

interface SFTPUploadListener {
    public fun onUpload(data:ByteArray):Int
    public fun onProgress(written:Long)
}
