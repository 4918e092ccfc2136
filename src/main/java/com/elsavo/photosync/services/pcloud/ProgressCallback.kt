/*
 * Wraps an optional ProgressListener as a (Long, Long) function; with no listener, calls do
 * nothing.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.services.ProgressListener

internal class ProgressCallback(
    private val progressListener: ProgressListener?
) : (Long, Long) -> Unit {

    override fun invoke(bytesWritten: Long, contentLength: Long) {
        progressListener?.onProgress(bytesWritten, contentLength)
    }

}
