/*
 * Connects a paged directory load to a waiting thread. Each reported page appends its files to
 * listfiles and counts the latch down, and a failure counts it down with nothing added.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.RemoteFile
import java.util.concurrent.CountDownLatch

class LoadDirectoryPagedCountDownListener(
    val listfiles: ArrayList<RemoteFile>,
    val countdownlatch: CountDownLatch
): GooglePlusRESTClient.LoadDirectoryListener {

    override fun onLoadDirectorySuccess(files: ArrayList<GooglePlusFile>, nextPageToken: String?) {
        listfiles.addAll(files)
        countdownlatch.countDown()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

}
