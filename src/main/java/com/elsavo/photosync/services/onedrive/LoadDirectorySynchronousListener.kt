/*
 * Connects an asynchronous directory load to a waiting thread. On success the loaded files are
 * appended to the shared list. Both outcomes count down the latch, so the waiter is released
 * either way; a failure adds nothing to the list.
 */
package com.elsavo.photosync.services.onedrive

import com.elsavo.photosync.media.RemoteFile
import java.util.ArrayList
import java.util.concurrent.CountDownLatch

class LoadDirectorySynchronousListener(private val countdownLatch: CountDownLatch, private val foundFiles: ArrayList<RemoteFile>) : OneDriveRESTClient.LoadDirectoryListener {
    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        countdownLatch.countDown()
    }

    override fun onLoadDirectorySuccess(files: ArrayList<OneDriveFile>) {
        foundFiles.addAll(files)
        countdownLatch.countDown()
    }

}
