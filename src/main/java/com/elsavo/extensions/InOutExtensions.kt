/*
 * Stream helpers: one read into a buffer of the requested size, cut down to the bytes actually
 * read, and a close that swallows checked exceptions but rethrows runtime ones.
 */
package com.elsavo.extensions

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun InputStream.readDataOfLength(blockSize: Int): ByteArray {
    try {
        val tempBuffer = ByteArray(blockSize)
        val nread = this.read(tempBuffer)
        // A single read may return fewer bytes: 3 of 8 gives a 3-byte copy, and end of stream (-1)
        // gives an empty array.
        if (nread != blockSize) {
            return tempBuffer.sliceArray(IntRange(0,nread-1))
        }
        return tempBuffer
    } catch (e: IOException) {
        throw IOException(e.message, e)
    }
}

fun Closeable.closeQuietly() {
    try {
        close()
    } catch (rethrown: RuntimeException) {
        throw rethrown
    } catch (ignored: Exception) {
    }
}
