/*
 * Gathers a listing for a caller waiting on a latch: success appends the shares to the shared
 * list, failure adds nothing, and both count the latch down.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.photosync.media.RemoteFile
import java.util.ArrayList
import java.util.concurrent.CountDownLatch

class SmbLoadDirectoryListener(private val latch: CountDownLatch, private val files: ArrayList<RemoteFile>) : SMBRESTClient.LoadDirectoryListener {

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String?) {
        latch.countDown()
    }

    override fun onLoadDirectorySuccess(shares: ArrayList<SMBFile>) {
        files.addAll(shares)
        latch.countDown()
    }
}
