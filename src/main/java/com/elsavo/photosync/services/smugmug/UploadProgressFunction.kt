/*
 * Turns a bytes-written and content-length progress callback into a fraction passed to an optional
 * upload listener.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.services.ProgressRequestEntity

class UploadProgressFunction internal constructor(private val changeListener: ProgressRequestEntity.UploadListener?) : Function2<Long, Long, Unit> {
    override fun invoke(bytesWritten: Long, contentLength: Long) {
        if (changeListener != null) {
            // Converting to Double first avoids integer division: 512 of 2048 bytes reports 0.25.
            changeListener.onChange(bytesWritten.toDouble() / contentLength)
        }
    }
}
