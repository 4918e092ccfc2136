/*
 * Reports upload progress as the fraction of the request body written. For example, 250 of 1000
 * bytes gives 0.25.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.ProgressRequestEntity

class UploadProgressFunction(private val changeListener: ProgressRequestEntity.UploadListener?):Function2<Long, Long, Unit> {
    override fun invoke(bytesWritten: Long, contentLength: Long) {
        changeListener?.onChange(bytesWritten.toDouble() / contentLength)
    }
}
