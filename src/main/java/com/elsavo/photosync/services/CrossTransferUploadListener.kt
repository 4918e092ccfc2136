/*
 * Callbacks for one upload, from start through progress to success or error. Every MediaFile and
 * exception parameter is nullable.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.MediaFile

interface CrossTransferUploadListener {
    fun onUploadError(mediaItem: MediaFile?, e: Exception?)
    fun onUploadProgress(mediaItem: MediaFile?, percentage: Double)
    fun onUploadStart(mediaItem: MediaFile?)
    fun onUploadSuccess(mediaItem: MediaFile?)
}
