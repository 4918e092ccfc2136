/*
 * Lets a caller wait on a latch for an asynchronous thumbnail download. Success stores the bitmap
 * in the shared reference, and both outcomes count the latch down so the waiting thread is
 * released.
 */
package com.elsavo.photosync.services.s3

import android.graphics.Bitmap
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class ThumbnailDownloadListener(
    private val thumbnail: Ref.ObjectRef<Bitmap?>,
    private val countDownLatch: CountDownLatch
) : AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener {

    override fun onSuccess(bitmap: Bitmap) {
        thumbnail.element = bitmap
        countDownLatch.countDown()
    }

    override fun onFailure(statusCode: Int, statusText: String) {
        // Bail out
        countDownLatch.countDown()
    }
}
