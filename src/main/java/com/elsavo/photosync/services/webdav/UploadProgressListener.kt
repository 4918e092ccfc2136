/*
 * Reports upload progress as written bytes over the content length passed with each call, so 3 MB
 * of 12 MB gives 0.25.
 */
package com.elsavo.photosync.services.webdav

import com.elsavo.photosync.services.ProgressRequestEntity

class UploadProgressListener(private val changeListener: ProgressRequestEntity.UploadListener?) :
    Function2<Long, Long, Unit> {
    override fun invoke(written: Long, contentLength: Long) {
        changeListener?.onChange(written.toDouble() / contentLength.toDouble())
    }
}
