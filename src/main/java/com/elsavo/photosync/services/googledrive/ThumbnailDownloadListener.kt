/*
 * Links an asynchronous thumbnail download to a thread waiting on the latch. Success stores the
 * bitmap in the shared thumbnail ref. Both callbacks count the latch down, so the waiter is
 * released either way, and on failure the ref keeps its previous value.
 */
package com.elsavo.photosync.services.googledrive

import android.graphics.Bitmap
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class ThumbnailDownloadListener(
    private val thumbnail: Ref.ObjectRef<Bitmap?>,
    private val countdownlatch: CountDownLatch,
) : AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener {
    override fun onSuccess(bitmap: Bitmap) {
        thumbnail.element = bitmap
        countdownlatch.countDown()
    }

    override fun onFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

}
