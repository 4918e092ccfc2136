package com.elsavo.photosync.services.wasabi

/**
 * Progress callback for the initiate request; both counts are ignored.
 */
class StartLargeFileUploadBody : Function2<Long, Long, Unit> {
    override fun invoke(bytesWritten: Long, contentLength: Long) {
        // empty lambda - no progress tracking during initiate
    }
}
