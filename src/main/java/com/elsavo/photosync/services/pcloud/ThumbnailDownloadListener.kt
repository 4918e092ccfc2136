/*
 * Bridges an asynchronous thumbnail download to a waiting thread. Success stores the bitmap in the
 * shared Ref, and failure leaves the Ref unchanged. Both outcomes count the latch down, so a
 * waiter is released either way.
 */
package com.elsavo.photosync.services.pcloud

import android.graphics.Bitmap

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal class ThumbnailDownloadListener(private val thumbnail: Ref.ObjectRef<Bitmap?>, private val countdownlatch: CountDownLatch) :
    AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener {

    override fun onSuccess(bitmap: Bitmap) {
        thumbnail.element = bitmap
        countdownlatch.countDown()
    }

    override fun onFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
