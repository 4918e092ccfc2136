/*
 * Forwards every write to the wrapped sink, adds its size to a running total, and reports that
 * total to an optional listener.
 */
package com.elsavo.httptools

import okio.Buffer
import okio.ForwardingSink
import okio.Sink

class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
    var bytesWritten = 0L
    var listener: RequestBodyProgressListener? = null

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        bytesWritten += byteCount
        listener?.onRequestProgress(bytesWritten)
    }
}
