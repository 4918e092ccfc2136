/*
 * A two-argument progress callback that ignores bytes written and content length.
 */
package com.elsavo.photosync.services.s3

class StartLargeFileUploadBody(): Function2<Long, Long, Unit> {
    override fun invoke(bytesWritten: Long, contentLength: Long) {
        //nothing
    }
}
