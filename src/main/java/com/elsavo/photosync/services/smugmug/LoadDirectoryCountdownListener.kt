/*
 * Lets a thread wait for a directory listing. A success appends the listed files to the shared
 * result list, and either outcome counts the latch down once, so the waiter resumes either way.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.media.RemoteFile

import java.util.concurrent.CountDownLatch

class LoadDirectoryCountdownListener(
    private val result: ArrayList<RemoteFile>,
    private val countdownlatch: CountDownLatch
) : SmugMugRESTClient.LoadDirectoryListener {

    override fun onLoadDirectorySuccess(files: ArrayList<SmugMugFile>) {
        result.addAll(files)
        countdownlatch.countDown()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
