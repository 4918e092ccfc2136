/*
 * Counts the given latch down once per remote file info callback, on success and on failure alike,
 * so a thread waiting on the latch is released whatever the outcome.
 */
package com.elsavo.photosync.adapters

import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch

class CountDownRemoteFileInfoListener(
    private val countdownlatch: CountDownLatch,
) : AbstractPhotoSyncTransferClient.RemoteFileInfoListener {
    override fun onRemoteFileInfoSuccess(file: RemoteFile) {
        this.countdownlatch.countDown()
    }

    override fun onRemoteFileInfoFailure(
        statusCode: Int,
        statusText: String,
    ) {
        this.countdownlatch.countDown()
    }
}
