package com.elsavo.photosync.services

/**
 * Hands the upload byte counts of a request body on to the request progress listener.
 */
internal class PutRbFunction(private val progressListener: RequestProgressListener?) : Function2<Long, Long, Unit> {
    override fun invoke(bytesWritten: Long, contentLength: Long) {
        progressListener?.onRequestProgress(bytesWritten, contentLength)
    }
}
