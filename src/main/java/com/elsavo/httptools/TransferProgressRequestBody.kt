/*
 * Wraps another request body and keeps its content type and length. Its bytes pass through a
 * TransferProgressSink, so each write reports the running total to the callback.
 */
package com.elsavo.httptools

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.buffer

internal class TransferProgressRequestBody(private val requestBody: RequestBody, private val onProgressUpdate: ((Long, Long) -> Unit)) : RequestBody() {
    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        val transferSink = TransferProgressSink(sink, this, onProgressUpdate)
        val bufferedSink = transferSink.buffer()
        requestBody.writeTo(bufferedSink)
        // The flush pushes bytes still held in the buffered wrapper through the counting sink,
        // which also fires the final progress update.
        bufferedSink.flush()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

}
