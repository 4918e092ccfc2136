/*
 * Keeps camera items in an in-memory first-in-first-out queue and sends them one at a time, moving
 * to the next item from the callbacks of the send provider. add persists an item, appends it to
 * both lists and calls startTransfer. transferNextMediaFile marks the first waiting item as in
 * flight, wraps its file in a MediaFile and hands it to a CameraSendProvider for the local queue
 * type, or to a provider built from the remote target configuration. The SendListener callbacks
 * then update currentQueueItem, which is shared between starting a send and its callbacks. On
 * success the item is removed and the next send starts.
 */
package com.elsavo.photosync.camera.queues

import android.os.Handler
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.camera.listeners.TransferQueueListener
import com.elsavo.photosync.data.CameraQueueItem
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.services.camera.CameraSendProvider
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.File
import java.util.Date
import java.util.LinkedList
import java.util.Queue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

open class TransferQueue(val queueType: Long, val listener: TransferQueueListener) : SendListener {
    /**
     * Items not yet sent successfully; only handleFileUploadSuccess and clear remove entries, so
     * items whose transfer was aborted stay here.
     */
    protected val transfers: Queue<CameraQueueItem> = LinkedList<CameraQueueItem>()
    /**
     * Every item added since the last clear, never pruned otherwise; completed counts and allItems
     * are derived from it.
     */
    protected val allTransfers: ArrayList<CameraQueueItem> = ArrayList<CameraQueueItem>()
    protected val networkScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * The item whose send is running; the progress, start, success and abort callbacks act on it
     * and skip their item update when it is null.
     */
    protected var currentQueueItem: CameraQueueItem? = null

    protected var isSending = false

    @Synchronized
    fun add(filepath: String, mediaType: Long, created: Date) {
        // Progress starts at -1f and the size is read from disk at enqueue time; the !! throws if
        // queueCameraItem returns null, before anything is enqueued.
        val queueItem = AppPreferences.queueCameraItem(filepath, queueType, mediaType, File(filepath).length(), -1f, CameraQueueManager.cameraSession, created)!!
        Logger.getLogger(TAG).debug("add "+queueItem.fullpath+" with displayname "+queueItem.displayName+" to "+(if (queueType == QUEUETYPE_LOCAL) "local" else "remote")+" queue")
        transfers.add(queueItem)
        allTransfers.add(queueItem)
        listener.onQueueSizeChanged(transfers.size.toLong(), allTransfers.size.toLong())

        // A transfer is started only when no item is in flight; otherwise the
        // success or abort callback of the running send starts the next one.
        if (transfers.size >= 1) {
            startTransfer()
        }
    }

    fun getQueueSize(): Long {
        return transfers.size.toLong()
    }

    fun getCompleted(): Long {
        // For example, 5 items added and 2 still in transfers gives 3; aborted items stay in
        // transfers, so they are not counted as completed.
        return allTransfers.size - transfers.size.toLong()
    }

    fun getMaxSize(): Long {
        return allTransfers.size.toLong()
    }

    fun clear() {
        isSending = false;
        transfers.clear()
        allTransfers.clear()
        listener.onQueueSizeChanged(transfers.size.toLong(), allTransfers.size.toLong())
    }

    fun cancel() {
    }

    fun allItems(): List<CameraQueueItem> {
        // Newest first, since items are appended in the order they were added.
        return allTransfers.reversed()
    }

    fun queueItems(): List<CameraQueueItem> {
        // A snapshot list, so callers cannot change the queue through it.
        return ArrayList(transfers)
    }

    fun retry() {
        if (transfers.size > 0) startTransfer()
    }

    protected fun startTransfer() {
        transferNextMediaFile()
    }

    @Synchronized
    protected fun transferNextMediaFile() {
        try {
            // only one item is sent at a time
            if (transfers.filter { queueCameraItem -> queueCameraItem.transferStatus == 1L }.count() != 0) {
                return
            }

            // Status 0 marks a waiting item. first throws NoSuchElementException when none is
            // left, for example when every remaining item has been aborted; the catch below ends
            // the attempt.
            val currentTransfer = transfers.first { queueCameraItem -> queueCameraItem.transferStatus == 0L }
            isSending = true
            currentTransfer.transferStatus = 1L
            currentQueueItem = currentTransfer

            // A mediaType of 0 is sent as a JPEG image; every other value is sent as MP4 video.
            val mediaFile = if (currentTransfer.mediaType == 0L) {
                MediaFile.createFromFile(File(currentTransfer.fullpath), "image/jpg", currentTransfer.displayName)
            } else {
                MediaFile.createFromFile(File(currentTransfer.fullpath), "video/mp4", currentTransfer.displayName)
            }
            Logger.getLogger(TAG).debug("get item "+mediaFile!!.displayName+" from "+(if (queueType== QUEUETYPE_LOCAL) "local" else "remote")+" queue")

            if (queueType == QUEUETYPE_LOCAL) {
                val sendProvider = CameraSendProvider(this)
                sendProvider.sendListener = this

                sendProvider.addTransferObjects(listOf(mediaFile))
                sendProvider.start()
            } else {
                val targetConfiguration = PhotoSyncPrefs.getCameraRemoteTargetConfigurationObject()
                // Without a remote target the item is reset to waiting and nothing is sent, so a
                // later add or retry can pick it up again.
                if (targetConfiguration == null) {
                    currentTransfer.transferStatus = 0L
                    currentQueueItem = null
                    isSending = false
                    return
                }
                val sendProviderClass = (targetConfiguration.service.target as PhotoSyncService).sendProvider
                if (sendProviderClass == null) {
                    currentTransfer.transferStatus = 0L
                    currentQueueItem = null
                    isSending = false
                    return
                }
                // Inside launch, this refers to the coroutine scope, so the queue is captured here
                // to serve as the send listener.
                val queue = this
                // The provider is built and started on the Default dispatcher, so this method
                // returns while the item is already marked in flight; until a callback arrives, no
                // other item can start.
                defaultScope.launch {
                    var sendProvider: SendProvider?
                    if (sendProviderClass.contains("ComputerSendProvider") || sendProviderClass.contains("IOSSendProvider")) {
                        sendProvider = PhotoSyncApp.createObjectWithBooleanParameter(sendProviderClass, true) as SendProvider
                    } else {
                        sendProvider = PhotoSyncApp.createObject(sendProviderClass) as SendProvider
                    }
                    sendProvider.destinationService = targetConfiguration.service.target as PhotoSyncService
                    sendProvider.destinationServiceConfiguration = targetConfiguration
                    sendProvider.sendListener = queue

                    sendProvider.addTransferObjects(listOf(mediaFile))
                    sendProvider.start()
                }
            }

        } catch (e: NoSuchElementException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getExceptionMessage(e, ""))
            isSending = false
        }
    }

    //SendListener methods
    override fun onUploadProgress(
        file: MediaFile,
        percent: Double
    ) {
        // Each progress callback also persists the item, so the stored progress follows the
        // running send.
        if(currentQueueItem != null) {
            currentQueueItem!!.progress = percent.toFloat()
            currentQueueItem!!.save()
            listener.onQueueItemProgress(currentQueueItem!!, percent.toFloat())
        }
        Logger.getLogger(TAG).debug("upload progress = "+percent)
    }

    override fun onUploadCounterChange(counter: Int, total: Int) {
        Logger.getLogger(TAG).debug("upload counter changed: "+counter+" / "+total)
    }

    override fun handleFileUploadSuccess(currentTransfer: MediaFile) {
        Logger.getLogger(TAG).debug("upload success for "+currentTransfer.displayName)
        if(currentQueueItem != null) {
            currentQueueItem!!.setStatusFinished()
            currentQueueItem!!.progress = 1f
            currentQueueItem!!.save()
            listener.onQueueItemFinish(currentQueueItem!!)
            // Removing the item from transfers but not from allTransfers raises getCompleted by
            // one.
            transfers.remove(currentQueueItem);
            currentQueueItem = null
        }
        listener.onQueueSizeChanged(transfers.size.toLong(), allTransfers.size.toLong())
        if (transfers.size == 0) {
            listener.onQueueEmpty()
        }
        // Sending continues while anything remains, including aborted items; transferNextMediaFile
        // only picks items that are still waiting.
        if (transfers.size > 0) {
            startTransfer()
        }
    }

    override fun onDeviceNameChange(device: String) {
        Logger.getLogger(TAG).debug("device name changed")
    }

    override fun onShowAdditionalInformation(message: String) {
        Logger.getLogger(TAG).debug("additional information: "+message)
    }

    override fun onHideAdditionalInformation() {
        Logger.getLogger(TAG).debug("hide additional information")
    }

    override fun onTransferAbortion(mediaFile: MediaFile?, message: String) {
        // Unlike success, the item is not removed from transfers, and currentQueueItem stays set
        // until the next send replaces it; with no current item the abort is ignored entirely.
        if(currentQueueItem != null) {
            currentQueueItem!!.setStatusError()
            currentQueueItem!!.errorMessage = message
            currentQueueItem!!.save()
            // isSending is cleared before the next item is started.
            isSending = false
            listener.onQueueError(currentQueueItem!!, Error(message))
            if (transfers.size > 0) {
                startTransfer()
            }
        }
    }

    override fun onTransferWarning(mediaFile: MediaFile, message: String) {
        Logger.getLogger(TAG).debug("transfer warning: "+message)
    }

    override fun onStartTransfer() {
        Logger.getLogger(TAG).debug("start transfer")
    }

    override fun onStopTransfer() {
        Logger.getLogger(TAG).debug("stop transfer")
        // Only the flag is reset here; the queue contents and currentQueueItem are left unchanged.
        isSending = false;
    }

    override fun onThumbnailChange(file: MediaFile) {
        Logger.getLogger(TAG).debug("thumbnail change")
    }

    override fun onStartTransferFile(file: MediaFile) {
        Logger.getLogger(TAG).debug("start transfer file")
        if(currentQueueItem != null) {
            // Marks the item as started once the provider begins sending the file, which can be
            // later than when transferNextMediaFile marks it in flight.
            currentQueueItem!!.setStatusStarted()
            currentQueueItem!!.save()
            listener.onQueueItemStart(currentQueueItem!!)
        }
    }

    override fun increaseSentVideos() {
        Logger.getLogger(TAG).debug("videos++")
    }

    override fun increaseSentPhotos() {
        Logger.getLogger(TAG).debug("photos++")
    }

    override fun onShowTimerWithMessage(message: String, seconds: Int) {
        Logger.getLogger(TAG).debug("timermessage")
    }

    override fun onUpdateTimer(seconds: Int) {
        Logger.getLogger(TAG).debug("update timer")
    }

    override fun onHideTimer() {
        Logger.getLogger(TAG).debug("hide timer")
    }

    override fun setCallDelayed(handler: Handler, value: Runnable) {
        Logger.getLogger(TAG).debug("delayed call")
    }

    override fun isCanceled(): Boolean {
        Logger.getLogger(TAG).debug("is canceled")
        // The queue always reports that it is not cancelled, so a provider that checks this keeps
        // sending.
        return false
    }

    companion object {
        val TAG = "TransferQueue"
        /**
         * The constructor's queueType is compared only with this value; every other value takes
         * the remote path.
         */
        val QUEUETYPE_LOCAL = 0L
        val QUEUETYPE_REMOTE = 1L
    }
}
