/*
 * Passes the first listing entry whose name equals fileName, ignoring case, to onFindFileSuccess.
 * An absent file also counts as success, with null as the result.
 */
package com.elsavo.photosync.services.box

import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient

/*
* Implementation of the Callback to return finding a file
* */

internal class FindFileDirectoryListener(private val fileName: String, private val listener: AbstractPhotoSyncTransferClient.FindFileListener) : BoxRESTClient.LoadDirectoryListener {

    override fun onLoadDirectorySuccess(files: ArrayList<BoxFile>) {
        val file = files.firstOrNull { it.filename.equals(fileName, ignoreCase = true) }
        if (file != null) {
            listener.onFindFileSuccess(file)
        } else {
            listener.onFindFileSuccess(null)
        }
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        // The listing's status and text are dropped, so every failure is reported as code 0 with
        // the same fixed message.
        listener.onFindFileFailure(0, "error finding file")
    }

}
