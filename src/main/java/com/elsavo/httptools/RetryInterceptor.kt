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

            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    response = chain.call().clone().execute()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }, delay.toLong())
        }

        return response
    }

    companion object {
        private const val TAG = "RetryInterceptor"
    }
}
