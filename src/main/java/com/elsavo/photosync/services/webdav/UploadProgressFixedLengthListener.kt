/*
 * Reports upload progress as a fraction of a fixed total instead of the per-call length, so 5 MB
 * written of 20 MB gives 0.25.
 */
package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.services.ProgressRequestEntity

class UploadProgressFixedLengthListener(
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val totalLength: Long
) :
    Function2<Long, Long, Unit> {
    override fun invoke(written: Long, contentLength: Long) {
        changeListener?.onChange(written.toDouble() / totalLength.toDouble())
    }
}
