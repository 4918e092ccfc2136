/*
 * Lets a thread wait on the latch for a directory load: a successful load adds its files to
 * listfiles, and either outcome counts the latch down once.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.media.RemoteFile
import java.util.concurrent.CountDownLatch

class LoadDirectoryCountDownListener(
    val listfiles: ArrayList<RemoteFile>,
    val countdownlatch: CountDownLatch): GooglePlusRESTClient.LoadDirectoryListener {

    /**
     * The nextPageToken is ignored.
     */
    override fun onLoadDirectorySuccess(files: ArrayList<GooglePlusFile>, nextPageToken: String?) {
        listfiles.addAll(files)
        countdownlatch.countDown()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

}
