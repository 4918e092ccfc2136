package com.elsavo.httptools

import android.os.Handler
import android.os.Looper

import java.io.IOException

import kotlin.math.min
import kotlin.math.pow

import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor(val maxRetryCount: Int, val maxDelaySeconds: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        var response = chain.proceed(originalRequest)
        var retryCount = 0

        // Retries only non-2xx responses, at most maxRetryCount times.
        while (!response.isSuccessful && retryCount < maxRetryCount) {
            // min(2^retryCount, maxDelaySeconds). With a cap of 5, the values run 1, 2, 4, 5, 5.
            val delay = min(2.0.pow(retryCount).toFloat(), maxDelaySeconds.toFloat()).toInt()
            retryCount++

            // The retry waits and is sent again on this call's own thread, and its answer is the one checked and
            // returned (posted to the main thread, it ran network calls there and each failed retry posted more).
            Thread.sleep(delay * 1000L)
            response.close()
            response = chain.proceed(originalRequest)
        }

        return response
    }

    companion object {
        private const val TAG = "RetryInterceptor"
    }
}
