/*
 * Blocks a caller until one thumbnail download finishes. Success stores the bitmap in the shared
 * reference, failure leaves it untouched, and both count the latch down once.
 */
package com.elsavo.photosync.services.smb

import android.graphics.Bitmap

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class ThumbnailDownloadListener(
    private val thumbnail: Ref.ObjectRef<Bitmap>,
    private val countdownlatch: CountDownLatch
) : AbstractPhotoSyncTransferClient.ProgressiveImageDownloadListener {
    override fun onSuccess(bitmap: Bitmap) {
        thumbnail.element = bitmap
        countdownlatch.countDown()
    }

    override fun onFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
