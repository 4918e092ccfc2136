package com.elsavo.photosync

/**
 * Download asynchronous listener used for callbacks while downloading media files
 *
 */
abstract class DownloadAsyncListener {
    /**
     * Called when a media file download has finished.
     */
    abstract fun downloadCompletedWithSuccess(fullpath: String, mimetype: String, filename: String, size: Long)

    /**
     * The error arrives as a plain message, not an exception.
     */
    abstract fun downloadStoppedWithError(error: String)
}
