package com.elsavo.photosync.services.onedrive

import android.graphics.Bitmap
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Hands a thumbnail back to a thread waiting on latch.
 */
internal class ThumbnailDownloadListener(
    private val thumbnail: Ref.ObjectRef<Bitmap?>,
    private val latch: CountDownLatch
) : ProgressiveImageDownloadListener {

    override fun onSuccess(bitmap: Bitmap) {
        thumbnail.element = bitmap
        latch.countDown()
    }

    /**
     * The latch is counted down on failure as well, so a waiter is always released. thumbnail then
     * keeps its previous value.
     */
    override fun onFailure(statusCode: Int, statusText: String) {
        latch.countDown()
    }
}
