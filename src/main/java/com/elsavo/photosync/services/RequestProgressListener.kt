package com.elsavo.photosync.services

/**
 * Receives byte counts for a request, as bytesWritten against contentLength.
 */
interface RequestProgressListener {

    /**
     * Called to report the progress of a request.
     */
    fun onRequestProgress(bytesWritten: Long, contentLength: Long);
}
