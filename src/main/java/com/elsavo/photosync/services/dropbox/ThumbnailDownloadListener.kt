/*
 * Hands the result of an asynchronous thumbnail download to a waiting thread. Success stores the
 * bitmap in the shared Ref, and both success and failure count down the latch, so the waiter is
 * released either way. On failure the Ref keeps whatever value it held before.
 */
package com.elsavo.photosync.services.dropbox

import android.graphics.Bitmap

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

/**
 * Listener which stores the downloaded thumbnail as a [Bitmap] and releases the latch.
 */
internal class ThumbnailDownloadListener(private val thumbnail: Ref.ObjectRef<Bitmap>, private val countdownlatch: CountDownLatch) : AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener {
    override fun onSuccess(bitmap: Bitmap) {
        thumbnail.element = bitmap
        countdownlatch.countDown()
    }

    override fun onFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
