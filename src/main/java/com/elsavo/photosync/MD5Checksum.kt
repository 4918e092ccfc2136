/*
 * Computes the MD5 digest of a file or of an input stream and returns it as lowercase hex. Both
 * overloads read 1024-byte chunks until read returns -1 and then close the stream. The stream
 * overload rejects a null stream with NullPointerException.
 */
package com.elsavo.photosync

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

object MD5Checksum {
    @Throws(Exception::class)
    fun createChecksum(f: File): String {
        val fis = FileInputStream(f)
        val buffer = ByteArray(1024)
        val complete = MessageDigest.getInstance("MD5")
        var numRead: Int
        do {
            numRead = fis.read(buffer)
            if (numRead > 0) {
                complete.update(buffer, 0, numRead)
            }
        } while (numRead != -1)
        fis.close()
        val b = complete.digest()
        var result = ""
        for (i in b.indices) {
            // Adding 0x100 forces three hex digits, and substring drops the leading 1. Byte -1
            // gives 255+256=511, "1ff", "ff"; byte 5 gives 261, "105", "05". So the 16 digest
            // bytes give 32 characters.
            result += ((b[i].toInt() and 0xFF) + 0x100).toString(16).substring(1)
        }
        return result
    }

    @Throws(Exception::class)
    fun createChecksum(f: InputStream?): String {
        if (f == null) {
            throw NullPointerException("No input stream")
        }
        val buffer = ByteArray(1024)
        val complete = MessageDigest.getInstance("MD5")
        var numRead: Int
        do {
            numRead = f.read(buffer)
            if (numRead > 0) {
                complete.update(buffer, 0, numRead)
            }
        } while (numRead != -1)
        f.close()
        val b = complete.digest()
        var result = ""
        for (i in b.indices) {
            result += ((b[i].toInt() and 0xFF) + 0x100).toString(16).substring(1)
        }
        return result
    }
}
