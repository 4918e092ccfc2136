/*
 * Maps one part's written bytes to whole-file progress. For example, part 2 of 4 MB chunks with 1
 * MB written in a 10 MB file gives (4+1)/10 = 0.5.
 */
package com.elsavo.photosync.services.wasabi

import com.elsavo.photosync.services.ProgressRequestEntity

class ChunkedUploadProgress(
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val chunkIndex: Int,
    private val chunkSize: Long,
    private val filesize: Long) : Function2<Long, Long, Unit> {
    override fun invoke(bytesWritten: Long, contentLength: Long) {
        changeListener?.onChange(((chunkIndex - 1) * chunkSize + bytesWritten).toDouble() / filesize)
    }
}
