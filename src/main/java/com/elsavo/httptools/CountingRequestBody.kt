/*
 * Wraps an OkHttp request body so that every chunk its writeTo pushes out passes through a
 * counting sink. The sink reports the running total and the body's length to the listener.
 */
package com.elsavo.httptools

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import java.io.IOException

/**
 * Wraps a request body and reports the bytes written so far, with the body's length, as they go
 * out.
 */
class CountingRequestBody(
    protected var delegate: RequestBody,
    protected var listener: Listener
) : RequestBody() {

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    /**
     * An IOException from the delegate becomes -1, the value OkHttp uses for an unknown length.
     */
    override fun contentLength(): Long {
        return try {
            delegate.contentLength()
        } catch (e: IOException) {
            -1
        }
    }

    override fun writeTo(sink: BufferedSink) {
        val bufferedSink = CountingSink(sink).buffer()
        delegate.writeTo(bufferedSink)
        // Flushing pushes the last buffered bytes through CountingSink into the real sink; without
        // it they would stay behind and the final total would never be reported.
        bufferedSink.flush()
    }

    protected inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten = 0L

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            // Counted only after the forward succeeds: writes of 6000 and then 4000 bytes report
            // 6000, then 10000. Each writeTo creates a new sink, so a request written again counts
            // from zero.
            bytesWritten += byteCount
            listener.onRequestProgress(bytesWritten, contentLength())
        }
    }

    interface Listener {
        fun onRequestProgress(bytesWritten: Long, contentLength: Long)
    }
}
