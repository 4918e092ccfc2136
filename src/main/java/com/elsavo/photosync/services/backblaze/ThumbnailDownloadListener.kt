/*
 * Bridges an asynchronous image download to a waiting thread. The bitmap is stored in a shared Ref
 * holder, and the latch is counted down on both success and failure, so a waiter is released
 * either way.
 */
package com.elsavo.photosync.services.backblaze

import android.graphics.Bitmap
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ThumbnailDownloadListener(
    private val thumbnail: Ref.ObjectRef<Bitmap?>,
    private val countDownLatch: CountDownLatch
) : AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener {
    override fun onSuccess(fullBitmap: Bitmap) {
        thumbnail.element = fullBitmap
        countDownLatch.countDown()
    }

    /**
     * On failure the holder is left as it was, and status and message are not recorded.
     */
    override fun onFailure(status: Int, errorMessage: String) {
        countDownLatch.countDown()
    }
}
