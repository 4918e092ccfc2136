/*
 * Keeps a WorkManager job alive for as long as the app's send manager is running a transfer.
 * doWork registers the worker as a send listener, then blocks its thread, checking the working
 * flag every half second. The flag is cleared either by the listener's stop-transfer callback or
 * by WorkManager stopping the worker; doWork then removes the listener and reports success. Apart
 * from logging upload counts, the other callbacks do nothing.
 */
package com.elsavo.photosync.workers

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.SendListener

/**
 * A worker that just waits in a synchronous loop while the send manager is transferring files.
 * It finishes when the transfer stops or the worker itself is stopped.
 */
class ActiveTransferWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams), SendListener {

    /**
     * Written by listener callbacks and onStopped on other threads while doWork polls it, so
     * Volatile makes the change visible to the loop.
     */
    @Volatile
    private var working = true
    private var transferCounter: Int = 0
    private var transferTotal: Int = 0

    override fun doWork(): Result {
        val sendManager = PhotoSyncApp.sendManager
        sendManager?.addListener(this)

        // If the send manager is null, no listener is registered and only onStopped can end this
        // loop.
        while (working) {
            Thread.sleep(500)
        }
        sendManager?.removeListener(this)
        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
        val sendManager = PhotoSyncApp.sendManager
        sendManager?.removeListener(this)
        working = false
    }

    override fun onTransferWarning(mediaFile: MediaFile, message: String) {
    }

    override fun onStartTransfer() {
    }

    override fun onUpdateTimer(seconds: Int) {
    }

    override fun onShowAdditionalInformation(message: String) {}

    override fun onHideAdditionalInformation() {}


    override fun onShowTimerWithMessage(message: String, seconds: Int) {}

    override fun onHideTimer() {}

    override fun onStartTransferFile(file: MediaFile) {}

    override fun onUploadProgress(file: MediaFile, percent: Double) {
    }

    override fun handleFileUploadSuccess(currentTransfer: MediaFile) {
    }

    override fun onTransferAbortion(mediaFile: MediaFile?, message: String) {
    }

    /**
     * Clearing the flag lets the loop in doWork exit, unregister and return success.
     */
    override fun onStopTransfer() {
        working = false

    }

    override fun increaseSentPhotos() {}

    override fun increaseSentVideos() {}

    /**
     * These counts are only logged; for example counter 3 and total 10 log "transfer 3 of 10".
     */
    override fun onUploadCounterChange(counter: Int, total: Int) {
        transferCounter = counter
        transferTotal = total

        Log.d(TAG, "transfer ${transferCounter} of ${transferTotal}")
    }

    override fun setCallDelayed(handler: Handler, value: Runnable) {}

    override fun isCanceled(): Boolean {
        return false
    }

    override fun onDeviceNameChange(device: String) {}

    override fun onThumbnailChange(file: MediaFile) {}

    companion object {
        private const val TAG = "ActiveTransferWorker"
    }
}
