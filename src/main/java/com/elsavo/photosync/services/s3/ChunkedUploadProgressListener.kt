/*
 * Reports the progress of one part of a chunked upload as a fraction of the whole file.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.services.ProgressRequestEntity

class ChunkedUploadProgressListener(
    private val changeListener: ProgressRequestEntity.UploadListener?,
    private val chunkIndex: Int,
    private val chunkSize: Long,
    private val filesize: Long
) : Function2<Long, Long, Unit> {

    override fun invoke(bytesWritten: Long, contentLength: Long) {
        // e.g. index 2, chunkSize 100, 30 bytes written and filesize 250 give (100 + 30) / 250 =
        // 0.52.
        changeListener?.onChange(((chunkIndex - 1) * chunkSize + bytesWritten).toDouble() / filesize)
    }
}
