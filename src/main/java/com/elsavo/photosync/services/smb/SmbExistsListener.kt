/*
 * Tells a caller waiting on a latch whether a path is a regular file: a successful stat of a file
 * sets the shared flag to true, and both success and failure count the latch down.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBStatListener
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class SmbExistsListener(private val latch: CountDownLatch, private val res: Ref.BooleanRef) : SMBStatListener {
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
        // Directories and other types leave the flag as the caller set it.
        if (type == com.elsavo.libsmb2.SMBFile.TYPE_FILE) {
            res.element = true
        }
        latch.countDown()
    }

    override fun onStatFailure(code: Int, message: String) {
        latch.countDown()
    }
}
