/*
 * Turns a HEAD-object result into a file-exists answer.
 */
package com.elsavo.photosync.services.s3

internal class FileExistsHeadListener(
    private val size: Long,
    private val listener: S3RESTClient.IFileExistsListener?
) : S3RESTClient.IHeadObjectListener {

    override fun onHeadObjectSuccess(found: Boolean, fs: Long, etag: String) {
        var exists = found
        if (found) {
            // A found object counts as existing only when its remote size equals size; e.g. 900
            // bytes against 1000 gives (true, false).
            exists = fs == size
        }
        listener?.onFileExists(found, exists)
    }

    override fun onHeadObjectFailure(e: Exception) {
        listener?.onFileExistsFailure(e)
    }

}
