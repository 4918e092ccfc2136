package com.elsavo.httptools

import java.io.InputStream

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

class CountingStreamRequestBody(
    protected var contentType: MediaType,
    protected var listener: Listener?,
    protected var inputStream: InputStream
) : RequestBody() {
    override fun contentType(): MediaType? {
        return contentType
    }

    override fun contentLength(): Long {
        // The stream's full size is not known up front (available() only estimates how many bytes
        // can be read without blocking), so -1 declares it unknown and the body is sent chunked.
        return -1L
    }

    override fun writeTo(sink: BufferedSink) {
        countingSink = CountingSink(sink)
        val bufferedSink = countingSink!!.buffer()

        // Copies the stream through a 1 MB array into a buffered CountingSink. Progress fires as
        // the buffer emits data, not once per array.
        val bytes = ByteArray(1024 * 1024) // 1MB buffer
        var bytesRead = inputStream.read(bytes)
        while (bytesRead != -1) {
            bufferedSink.outputStream().write(bytes, 0, bytesRead)
            bytesRead = inputStream.read(bytes)
        }

        // Without this flush, the bytes still buffered would never reach the counting sink or the
        // network.
        bufferedSink.flush()
    }

    protected var countingSink: CountingSink? = null

    protected inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten = 0L
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            // Progress is reported with contentLength(), which is -1: the total is unknown.
            listener?.onRequestProgress(bytesWritten, contentLength())
        }
    }

    interface Listener {
        fun onRequestProgress(bytesWritten: Long, contentLength: Long)
    }
}
