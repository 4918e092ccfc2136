/*
 * Forwards each write to the wrapped sink and adds its size to a running total. It then passes
 * that total and the body's contentLength to the callback, and that length may be -1.
 */
package com.elsavo.httptools

import okhttp3.RequestBody

import okio.Buffer
import okio.ForwardingSink
import okio.Sink

internal class TransferProgressSink(sink: Sink, private val requestBody: RequestBody, private val onProgressUpdate: ((Long, Long) -> Unit)) : ForwardingSink(sink) {

    private var bytesWritten : Long = 0

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        bytesWritten += byteCount
        onProgressUpdate.invoke(bytesWritten, requestBody.contentLength())
    }
}
