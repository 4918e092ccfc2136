/*
 * Fills a shared LongRef with the size that a HEAD request reports, and releases a CountDownLatch
 * on every outcome. A thread waiting on the latch therefore resumes whether the request fails,
 * returns an error or succeeds. Only a successful reply changes filesize.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.photosync.PhotoSyncApp
import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger

class SizeOfGooglePhotosFileCallback(private val countdownlatch: CountDownLatch, private val filesize: Ref.LongRef) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.getLogger(GooglePlusRESTClient.TAG)
            .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot get HEAD of file: "))
        countdownlatch.countDown()
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            val errorMessage = "Cannot get HEAD of file: " + response.message
            Logger.getLogger(GooglePlusRESTClient.TAG).error(PhotoSyncApp.logInfo + errorMessage)
            response.close()
            countdownlatch.countDown()
        } else {
            // A reply without Content-Length sets the size to 0 rather than leaving the previous
            // value.
            response.header("Content-Length", "0")?.let { filesize.element = it.toLong() }
            response.close()
            countdownlatch.countDown()
        }
    }
}
