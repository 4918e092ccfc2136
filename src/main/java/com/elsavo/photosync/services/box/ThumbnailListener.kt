/*
 * Lets a waiting thread block on the latch until a thumbnail download ends, storing the bitmap in
 * the shared reference on success.
 */
package com.elsavo.photosync.services.box

import android.graphics.Bitmap

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal class ThumbnailListener(private val thumbnail: Ref.ObjectRef<Bitmap?>, private val countdownLatch: CountDownLatch) : AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener {
    override fun onSuccess(bitmap: Bitmap) {
        thumbnail.element = bitmap
        countdownLatch.countDown()
    }

    override fun onFailure(statusCode: Int, statusText: String) {
        // Counts down on failure too, so a waiter is released either way while thumbnail keeps its
        // previous value.
        countdownLatch.countDown()
    }
}
