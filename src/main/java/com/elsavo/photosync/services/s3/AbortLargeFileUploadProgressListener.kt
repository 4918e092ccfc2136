/*
 * Accepts progress reports for abort requests and discards them.
 */
package com.elsavo.photosync.services.s3


class AbortLargeFileUploadProgressListener : Function2<Long, Long, Unit> {

    override fun invoke(bytesWritten: Long, contentLength: Long) {
        // no-op
    }
}
