/*
 * Bridges an asynchronous thumbnail download to a waiting thread. The bitmap, if any, is written
 * into a shared reference, and the latch is released on failure as well, so a waiter is not left
 * blocked by an error.
 */
package com.elsavo.photosync.services.webdav

import android.graphics.Bitmap
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ThumbnailDownloadListener(
    private val thumbnail: Ref.ObjectRef<Bitmap?>,
    private val countdownLatch: CountDownLatch
) : AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener {

    override fun onSuccess(thumbnail: Bitmap) {
        this.thumbnail.element = thumbnail
        countdownLatch.countDown()
    }

    override fun onFailure(statusCode: Int, errorString: String) {
        // Handle failure by just not setting the thumbnail and decrement countdown latch
        countdownLatch.countDown()
    }
}
