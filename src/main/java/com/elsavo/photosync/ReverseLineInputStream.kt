package com.elsavo.photosync

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * Reads a text file line by line from its end: the last line first, each line itself in its
 * normal order and ended by a line feed. Used to show the newest log lines first.
 */
class ReverseLineInputStream(file: File) : InputStream() {

    private val input = RandomAccessFile(file, "r")
    /** Start of the part of the file that has not been returned yet. */
    private var remainingEnd: Long = input.length()
    private var line: ByteArray = ByteArray(0)
    private var linePosition = 0

    @Throws(IOException::class)
    override fun read(): Int {
        if (linePosition >= line.size) {
            if (!nextLine()) {
                return -1
            }
        }
        return line[linePosition++].toInt() and 0xFF
    }

    /** Loads the line before remainingEnd, with a trailing line feed. */
    private fun nextLine(): Boolean {
        // Skip the line feed that ends the line being read.
        var end = remainingEnd
        if (end <= 0) {
            return false
        }
        input.seek(end - 1)
        if (input.read() == '\n'.code) {
            end--
        }
        var start = end
        while (start > 0) {
            input.seek(start - 1)
            if (input.read() == '\n'.code) {
                break
            }
            start--
        }
        val bytes = ByteArray((end - start).toInt() + 1)
        input.seek(start)
        input.readFully(bytes, 0, bytes.size - 1)
        bytes[bytes.size - 1] = '\n'.code.toByte()
        line = bytes
        linePosition = 0
        remainingEnd = start
        return true
    }

    override fun close() {
        input.close()
    }
}
