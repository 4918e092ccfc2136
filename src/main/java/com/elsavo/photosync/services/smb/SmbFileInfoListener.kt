/*
 * Turns a stat result into the caller's file-info callback, reporting whether the path is a
 * regular file and its size, or the failure as an exception.
 */
package com.elsavo.photosync.services.smb

import com.elsavo.libsmb2.SMBStatListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

class SmbFileInfoListener(private val listener: AbstractPhotoSyncTransferClient.FileInfoListener) : SMBStatListener {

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
        val isFile = type == com.elsavo.libsmb2.SMBFile.TYPE_FILE
        // Anything that is not a file reports size 0; for example, a directory stat with size 4096
        // gives (false, 0).
        val fileSize = if (isFile) size else 0L
        listener.onFileInfo(isFile, fileSize)
    }

    override fun onStatFailure(code: Int, message: String) {
        // The stat code is dropped, and only the message goes into the exception.
        listener.onFileInfoFailure(Exception(message))
    }
}
