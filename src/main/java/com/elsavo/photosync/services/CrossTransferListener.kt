package com.elsavo.photosync.services

import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile

/**
 * Reports creation of an upload, plus each download's lifecycle: start, progress, then success or
 * error.
 */
interface CrossTransferListener {
    /**
     * Callback method triggered when a new upload is created.
     *
     * @param mediaItem the MediaFile object
     */
    fun onUploadFileAdded(mediaItem: MediaFile)

    fun onDownloadError(screenFile: RemoteFile, e: Exception)
    fun onDownloadProgress(screenFile: RemoteFile, percentage: Double)
    fun onDownloadStart(screenFile: RemoteFile)
    fun onDownloadSuccess(screenFile: RemoteFile)
}
