/*
 * Releases a waiting thread once the root-URI lookup finishes. Success and failure each count the
 * latch down once, and the URI and error details are ignored.
 */
package com.elsavo.photosync.services.smugmug

import java.util.concurrent.CountDownLatch

class NodeIdRootUriListener(private val countdownlatch: CountDownLatch) : SmugMugRESTClient.RootUriListener {

    override fun onRootUriSuccess(uri: String) {
        countdownlatch.countDown()
    }

    override fun onRootUriFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }
}
