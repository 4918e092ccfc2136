package com.elsavo.photosync.services.wasabi

/**
 * Progress callback for the completion request; both counts are ignored.
 */
class FinishLargeFileUploadBody : (Long, Long) -> Unit {
    override fun invoke(bytesWritten: Long, contentLength: Long) {
        // empty lambda - no progress tracking during finish
    }
}
