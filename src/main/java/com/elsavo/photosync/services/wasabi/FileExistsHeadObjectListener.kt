/*
 * Adapts a HEAD-object result to the file-exists listener. The second flag is true only when the
 * object exists and its size equals the expected local size.
 */
package com.elsavo.photosync.services.wasabi

class FileExistsHeadObjectListener (
    private val size: Long,
    private val listener: WasabiRESTClient.IFileExistsListener?
    ): WasabiRESTClient.IHeadObjectListener {
    override fun onHeadObjectSuccess(found: Boolean, fs: Long, etag: String) {
        val hit = found && fs == size
        listener?.onFileExists(found, hit)
    }

    override fun onHeadObjectFailure(e: Exception) {
        listener?.onFileExistsFailure(e)
    }
}
