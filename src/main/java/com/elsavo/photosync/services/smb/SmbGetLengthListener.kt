/*
 * Fetches a file's size for a caller blocked on a latch: a stat of a regular file stores its size
 * in the shared holder, and both success and failure count the latch down.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBStatListener
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class SmbGetLengthListener(private val latch: CountDownLatch, private val fs: Ref.LongRef) : SMBStatListener {
    override fun onStatSuccess(
        type: Int,
        nlink: Int,
        ino: Long,
        size: Long,
        atime: Long,
        atime_nsec: Long,
        mtime: Long,
        mtime_nsec: Long,
        ctime: Long,
        ctime_nsec: Long,
        btime: Long,
        btime_nsec: Long
    ) {
        // For a directory, another type or a failure, the holder keeps whatever value the caller
        // put there.
        if (type == com.elsavo.libsmb2.SMBFile.TYPE_FILE) {
            fs.element = size
        }
        latch.countDown()
    }

    override fun onStatFailure(code: Int, message: String) {
        latch.countDown()
    }
}
