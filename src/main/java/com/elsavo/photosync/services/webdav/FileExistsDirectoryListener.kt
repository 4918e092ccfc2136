/*
 * Turns a directory listing into an answer to whether a file exists. Entries of the requested kind
 * whose names match case-insensitively count as existing. Listing failures pass through unchanged,
 * and a null listener turns every callback into a no-op.
 */
package com.elsavo.photosync.services.webdav

import kotlin.collections.ArrayList

class FileExistsDirectoryListener(
    private val filesize: Long,
    private val listener: WebDAVRESTClient.FileExistsListener?,
    private val isDirectory: Boolean,
    private val filename: String
) :
    WebDAVRESTClient.LoadDirectoryListener {

    override fun onLoadDirectorySuccess(files: ArrayList<WebDAVFile>) {
        val found = files.filter { file: WebDAVFile ->
            file.isDirectory == isDirectory && file.filename.equals(
                filename,
                ignoreCase = true
            )
        }
        if (found.isNotEmpty()) {
            var sameSize = false
            for (existingFile in found) {
                // identical is true when any matching entry has exactly the expected byte size, so
                // one same-sized duplicate among several matches is enough.
                if (existingFile.length == filesize) {
                    sameSize = true
                }
            }
            listener?.onFileExistsSuccess(true, sameSize)
        } else {
            listener?.onFileExistsSuccess(false, false)
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, response: String?) {
        listener?.onFileExistsFailure(statusCode, response)
    }

}
