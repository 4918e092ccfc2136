/*
 * Fills in the Bearer Authorization header once an access token lookup finishes, with a latch that
 * lets the caller block until then.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.concurrent.CountDownLatch

internal class DownloadHeadersListener(private val result: HashMap<String, String>, private val latch: CountDownLatch) :
    AbstractPhotoSyncTransferClient.PerformActionWithAccessTokenListener {
    override fun execute(accessToken: String?, ex: Exception?) {
        if (ex == null && accessToken != null) {
            result["Authorization"] = "Bearer $accessToken"
        }
        // Counted down on every path, so a waiting caller is released even when no token arrived
        // and the map has no header.
        latch.countDown()
    }
}
