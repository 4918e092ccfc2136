/*
 * Turns OkHttp body-write progress into a fraction for the upload listener; for example, 250 of
 * 1000 bytes gives 0.25.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.services.ProgressRequestEntity.UploadListener

internal class ZenfolioRESTClientProgressFunction(private val changeListener: UploadListener?) : Function2<Long, Long, Unit> {

    override fun invoke(bytesWritten: Long, contentLength: Long) {
        changeListener?.onChange(bytesWritten.toDouble() / contentLength)
    }

}
