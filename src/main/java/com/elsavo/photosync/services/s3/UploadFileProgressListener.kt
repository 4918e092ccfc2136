/*
 * Reports whole-file upload progress as bytesWritten over contentLength; e.g. 250 of 1000 bytes
 * gives 0.25.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.services.ProgressRequestEntity

class UploadFileProgressListener(private val changeListener: ProgressRequestEntity.UploadListener?) : Function2<Long, Long, Unit> {

    override fun invoke(bytesWritten: Long, contentLength: Long) {
        changeListener?.onChange(bytesWritten.toDouble() / contentLength)
    }
}
