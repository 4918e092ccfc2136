/*
 * Callback contract for a media sending process: it reports device name changes, per-file start,
 * progress, success, warnings and abortion, photo and video counters, and timer and info-message
 * display. isCanceled is the only member that returns a value, letting the sender ask whether to
 * stop.
 */
package com.elsavo.photosync.services

import android.os.Handler
import com.elsavo.photosync.media.MediaFile

interface SendListener {

    fun onDeviceNameChange(device: String)
    fun handleFileUploadSuccess(currentTransfer: MediaFile)
    fun onTransferWarning(
        mediaFile: MediaFile,
        message: String
    )

    fun onTransferAbortion(mediaFile: MediaFile?, message: String)
    fun increaseSentPhotos()
    fun increaseSentVideos()
    fun onThumbnailChange(file: MediaFile)
    fun onStopTransfer()
    fun onStartTransfer()
    fun onShowTimerWithMessage(message: String, seconds: Int)
    fun setCallDelayed(handler: Handler, value: Runnable)
    fun onUpdateTimer(seconds: Int)
    fun onStartTransferFile(file: MediaFile)
    fun onUploadProgress(file: MediaFile, percent: Double)
    fun onShowAdditionalInformation(message: String)
    fun onUploadCounterChange(counter: Int, total: Int)
    fun onHideAdditionalInformation()
    fun isCanceled(): Boolean
    fun onHideTimer()
}
