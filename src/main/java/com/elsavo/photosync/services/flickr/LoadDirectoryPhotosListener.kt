/*
 * Connects the GetPhotosListener callbacks to a waiting thread. Success stores the result in the
 * shared ObjectRef, failure leaves it unchanged, and either outcome counts the latch down once.
 */
package com.elsavo.photosync.services.flickr

import kotlin.jvm.internal.Ref
import java.util.concurrent.CountDownLatch

class LoadDirectoryPhotosListener(private val countdownlatch: CountDownLatch, private val photoStreamInfo: Ref.ObjectRef<GetPhotosResult>) : FlickrRESTClient.GetPhotosListener {
    override fun onFailure(statusCode: Int, statusText: String) {
        countdownlatch.countDown()
    }

    override fun onSuccess(obj: GetPhotosResult) {
        photoStreamInfo.element = obj
        countdownlatch.countDown()
    }
}
