/*
 * Progress callback for abort requests that ignores every byte count it receives.
 */
package com.elsavo.photosync.services.wasabi

class AbortLargeFileUploadProgress:Function2<Long, Long, Unit> {
    override fun invoke(bytesWritten: Long, contentLength: Long) {
    }
}
