/*
 * Runs a queue of media files through an upload to one destination service, one item at a time,
 * and leaves the actual sending to subclasses. transferObject picks the item at transferCounter
 * and passes it to the subclass's transferObjectToTarget. The subclass reports back through
 * handleFileUploadSuccess, handleFileUploadFailure or skipTransfer; the first and last record the
 * result, advance transferCounter and send the transfer-object broadcast. The inner receiver hands
 * that broadcast to TransferObjectOnReceiveAction on the IO scope, and the loop ends in
 * stopTransferWithoutFailure once the counter reaches the queue size. Progress, errors and skips
 * live partly in PhotoSyncApp globals such as skippedWithError, skippedByCondition and sending,
 * which every provider instance shares.
 */
package com.elsavo.photosync.services

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.elsavo.android.Foreground
import com.elsavo.extensions.cellularSkippedMediaWarning
import com.elsavo.extensions.cellularTransferPhotos
import com.elsavo.extensions.cellularTransferScreenshots
import com.elsavo.extensions.cellularTransferWhatsApp
import com.elsavo.extensions.exifDateTimeOriginal
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.transferSize
import com.elsavo.extensions.transferSizeCellular
import com.elsavo.extensions.wifiSkippedMediaWarning
import com.elsavo.extensions.wifiTransferPhotos
import com.elsavo.extensions.wifiTransferScreenshots
import com.elsavo.extensions.wifiTransferWhatsApp
import com.elsavo.photosync.DownloadUriTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.CaptionChangeActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.EncryptToFileCompletion
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance registers its own broadcast receiver during construction and clears the shared
 * skip maps. Subclasses must call unregisterReceivers, directly or through a stop or failure path,
 * so that a finished provider no longer reacts to transfer broadcasts.
 */
abstract class SendProvider {
    /**
     * Every call on the listener is null-safe, so a provider can run a whole queue with no
     * listener attached.
     */
    var sendListener: SendListener? = null
    /**
     * Holds the most recent download started by downloadSharedFile; a new download replaces the
     * reference.
     */
    protected var downloadTask: DownloadUriTask? = null
    /**
     * When this is null, checkTransferConditions passes every file, performOperationsOnMediaFile
     * reports no operations, and handleFileUploadSuccess skips recording and the asset walk.
     */
    open var destinationServiceConfiguration: ServiceConfiguration? = null
    var destinationService: PhotoSyncService? = null
    /**
     * Zero-based index of the current queue item. finishStart resets it, and completion, skip and
     * cross-transfer success each increase it by one. transferObject stops the run when it reaches
     * transferObjectCount.
     */
    protected var transferCounter = 0
    /**
     * When true, finishStart does not start the loop, success and skip send no broadcast, and the
     * cleanup methods delete the local file instead of updating selection state.
     */
    var isCrossTransfer = false
    /**
     * transferObject sets this to true; the single-argument success overload,
     * handleFileUploadFailure and skipTransfer set it back to false.
     */
    var isUploading = false
    // Subclasses set the flag as uploading = true or setUploading(true)
    var uploading: Boolean
        /**
         * Explicit JVM names are needed because isUploading already produces isUploading() and
         * setUploading(Boolean) on the JVM. Without them this property and the function below
         * would clash with those signatures. Kotlin callers still write uploading or
         * setUploading(...).
         */
        @JvmName("getUploadingFlag") get() = isUploading
        @JvmName("setUploadingFlag") set(value) { isUploading = value }
    /**
     * Kotlin call sites use setUploading(value); only the JVM name is changed to avoid the clash
     * with the isUploading setter.
     */
    @JvmName("setUploadingFlagTo") fun setUploading(value: Boolean) { isUploading = value }
    /**
     * The folder and caption pickers are launched only when this is a HUDSending, and alerts cast
     * it to FragmentActivity.
     */
    var sendActivity: AppCompatActivity? = null
    /**
     * saveTargetAlbum stores this name and targetAlbumId together under the current basePath.
     */
    var targetAlbumName: String? = null
    var targetAlbumId: String? = null

    /**
     * When set, this local list replaces the global PhotoSyncApp.transferObjects ID list for both
     * counting and index lookups.
     */
    protected var transferObjects: List<MediaFile>? = null
    open var isPhotokit = false

    /**
     * Reset to zero on every call to the two-argument handleFileUploadSuccess.
     */
    protected var errorCount = 0
    /**
     * initBeforeTransferObject clears this before each item is handed to the subclass.
     */
    protected var temporaryDownload: File? = null

    /**
     * There is one receiver per provider instance. It is registered in init and removed in
     * unregisterReceivers.
     */
    private val transferObjectReceiver: BroadcastReceiver = TransferObjectReceiver()

    /**
     * IO is used for the broadcast-driven next-step action, Default for background file deletion
     * after success, and Main is left for subclasses and callers.
     */
    protected val networkScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    val uiScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Building any provider empties both shared skip maps, so the error and skip alerts only count
     * results recorded since the newest provider was created.
     */
    init {
        PhotoSyncApp.skippedWithError = HashMap()
        PhotoSyncApp.skippedByCondition = HashMap()
        // Each finished object triggers this broadcast to start the next one
        val filter = IntentFilter("com.elsavo.photosync.transferobject-broadcast")
        // The check avoids registering the same receiver twice with ReceiverManager.
        if (!ReceiverManager.isReceiverRegistered(transferObjectReceiver)) {
            ReceiverManager.registerReceiver(transferObjectReceiver, filter)
        }
    }

    /**
     * Subclasses call this once setup is done. It reports the configuration identifier to the
     * listener, rewinds the queue to index 0 and starts the first item, unless this is a cross
     * transfer.
     */
    open fun finishStart() {

        destinationServiceConfiguration?.let {
            sendListener?.onDeviceNameChange(it.configurationIdentifier)

        }
        transferCounter = 0
        if (!isCrossTransfer) {
            transferObject()
        }
    }

    /**
     * Returns the caption whose index matches transferCounter. For example, with two captions and
     * transferCounter 2 the result is null, so items beyond the caption list get no caption.
     */
    val currentCaption: String?
        get() {
            val captions = PhotoSyncApp.captions
            if (captions != null && captions.size > 0) {
                if (captions.size > transferCounter) {
                    return captions[transferCounter]
                }
            }
            return null
        }

    abstract fun stop()
    abstract fun cancel()
    abstract fun cancelWithMessage(mediaFile: MediaFile?, message: String?)
    /**
     * Default is a no-op; subclasses that show dialogs override it to receive the result.
     */
    open fun alertDialogResult(result: ActivityResult) {}
    /**
     * String resources for the new-folder prompt; subclasses may return their own wording.
     */
    open fun resAddNewFolder(): Int {
        return R.string.add_new_folder
    }

    open fun resEnterFolderName(): Int {
        return R.string.enter_folder_name
    }

    /**
     * Only non-video files are examined. When the EXIF original date is found it replaces
     * transferFile.taken. Any exception while reading is swallowed, so a file without readable
     * EXIF keeps its previous taken value.
     */
    protected fun extractRecordingDate(transferFile: MediaFile) {
        if (!transferFile.isVideo()) {
            try {
                exifDateTimeOriginal(File(transferFile.filePath))?.let {
                    val loggerPrefix = "SendProvider"
                    val logger: Logger = Logger.getLogger(loggerPrefix)
                    logger.info(PhotoSyncApp.logInfo + String.format("the EXIF date is %1\$tc", it))
                    transferFile.taken = it
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Runs an ordered chain of checks and stops at the first that fails. A failed check logs the
     * reason and calls skipTransfer, which records the skip, advances the queue and broadcasts.
     * The method then returns false, so callers must not continue uploading that file. With no
     * destination configuration every file passes. Files that pass all checks get their EXIF date
     * applied.
     */
    protected open fun checkTransferConditions(transferFile: MediaFile): Boolean {
        var loggerPrefix = "SendProvider"
        var logger: Logger
        if (destinationServiceConfiguration != null) {
            // Checks run in this order: existence, size, network rules for photos, screenshots,
            // WhatsApp and videos, RAW support, accessibility, then RAW+JPG mode.
            if (!transferFile.exists) {
                loggerPrefix = "SendProvider"
                logger = Logger.getLogger(loggerPrefix)
                val message: String = String.format(
                    PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                    transferFile.filePath,
                    destinationServiceConfiguration!!.configurationIdentifier,
                    resourceTranslation(R.string.error_file_not_found)
                )
                logger.debug(PhotoSyncApp.logInfo + message)
                skipTransfer(transferFile, resourceTranslation(R.string.error_file_not_found))
                return false
            }
            if (!transferFile.hasSize) {
                loggerPrefix = "SendProvider"
                logger = Logger.getLogger(loggerPrefix)
                val message: String = String.format(
                    PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                    transferFile.filePath,
                    destinationServiceConfiguration!!.configurationIdentifier,
                    resourceTranslation(R.string.error_empty_or_corrupted_file)
                )
                logger.debug(PhotoSyncApp.logInfo + message)
                skipTransfer(
                    transferFile,
                    resourceTranslation(R.string.error_empty_or_corrupted_file)
                )
                return false
            } else if (!(transferFile.isVideo()) && (!(cellularTransferPhotos(
                    destinationServiceConfiguration!!
                )) && !(PhotoSyncApp.isWifi) || !(wifiTransferPhotos(
                    destinationServiceConfiguration!!
                )) && (PhotoSyncApp.isWifi))
            ) {
                loggerPrefix = "SendProvider"
                logger = Logger.getLogger(loggerPrefix)
                val message: String = String.format(
                    PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                    transferFile.filePath,
                    destinationServiceConfiguration!!.configurationIdentifier,
                    if (PhotoSyncApp.isWifi) resourceTranslation(R.string.error_photo_transfer_disabled_wifi) else resourceTranslation(
                        R.string.error_photo_transfer_disabled_cell
                    )
                )
                logger.warn(PhotoSyncApp.logInfo + message)
                skipTransfer(
                    transferFile,
                    if (PhotoSyncApp.isWifi) resourceTranslation(R.string.error_photo_transfer_disabled_wifi) else resourceTranslation(
                        R.string.error_photo_transfer_disabled_cell
                    )
                )
                return false
            } else if (transferFile.isScreenshot() && (!(cellularTransferScreenshots(
                    destinationServiceConfiguration!!
                )) && !(PhotoSyncApp.isWifi) || !(wifiTransferScreenshots(
                    destinationServiceConfiguration!!
                )) && (PhotoSyncApp.isWifi))
            ) {
                loggerPrefix = "SendProvider"
                logger = Logger.getLogger(loggerPrefix)
                val message: String = String.format(
                    PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                    transferFile.filePath,
                    destinationServiceConfiguration!!.configurationIdentifier,
                    if (PhotoSyncApp.isWifi) resourceTranslation(R.string.error_screenshot_transfer_disabled_wifi) else resourceTranslation(
                        R.string.error_screenshot_transfer_disabled_cell
                    )
                )
                logger.warn(PhotoSyncApp.logInfo + message)
                skipTransfer(
                    transferFile,
                    if (PhotoSyncApp.isWifi) resourceTranslation(R.string.error_screenshot_transfer_disabled_wifi) else resourceTranslation(
                        R.string.error_screenshot_transfer_disabled_cell
                    )
                )
                return false
            } else if (transferFile.isWhatsApp() && (!(cellularTransferWhatsApp(
                    destinationServiceConfiguration!!
                )) && !(PhotoSyncApp.isWifi) || !(wifiTransferWhatsApp(
                    destinationServiceConfiguration!!
                )) && (PhotoSyncApp.isWifi))
            ) {
                loggerPrefix = "SendProvider"
                logger = Logger.getLogger(loggerPrefix)
                val message: String = String.format(
                    PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                    transferFile.filePath,
                    destinationServiceConfiguration!!.configurationIdentifier,
                    if (PhotoSyncApp.isWifi) resourceTranslation(R.string.error_whatsapp_transfer_disabled_wifi) else resourceTranslation(
                        R.string.error_whatsapp_transfer_disabled_cell
                    )
                )
                logger.warn(PhotoSyncApp.logInfo + message)
                skipTransfer(
                    transferFile,
                    if (PhotoSyncApp.isWifi) resourceTranslation(R.string.error_whatsapp_transfer_disabled_wifi) else resourceTranslation(
                        R.string.error_whatsapp_transfer_disabled_cell
                    )
                )
                return false
            } else if (transferFile.isVideo() && !((destinationServiceConfiguration!!.transferVideo)) && PhotoSyncApp.isWifi) {
                loggerPrefix = "SendProvider"
                logger = Logger.getLogger(loggerPrefix)
                val message: String = String.format(
                    PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                    transferFile.filePath,
                    destinationServiceConfiguration!!.configurationIdentifier,
                    PhotoSyncApp.appContext.resources.getString(R.string.error_video_transfer_disabled_wifi)
                )
                logger.warn(PhotoSyncApp.logInfo + message)
                skipTransfer(
                    transferFile, PhotoSyncApp.appContext.resources.getString(
                        R.string.error_video_transfer_disabled_wifi
                    )
                )
                return false
            } else if (transferFile.isVideo() && !((destinationServiceConfiguration!!.transferVideoCellular)) && !(PhotoSyncApp.isWifi)) {
                loggerPrefix = "SendProvider"
                logger = Logger.getLogger(loggerPrefix)
                val message: String = String.format(
                    PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                    transferFile.filePath,
                    destinationServiceConfiguration!!.configurationIdentifier,
                    PhotoSyncApp.appContext.resources.getString(R.string.error_video_transfer_disabled_cell)
                )
                logger.warn(PhotoSyncApp.logInfo + message)
                skipTransfer(
                    transferFile, PhotoSyncApp.appContext.resources.getString(
                        R.string.error_video_transfer_disabled_cell
                    )
                )
                return false
            } else if (transferFile.isRAW() && !((transferFile.isRAWJPG)) && !((destinationServiceConfiguration!!.service.target as PhotoSyncService).supportsRAW)) {
                loggerPrefix = "SendProvider"
                logger = Logger.getLogger(loggerPrefix)
                val message: String = String.format(
                    PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                    transferFile.filePath,
                    destinationServiceConfiguration!!.configurationIdentifier,
                    PhotoSyncApp.appContext.resources.getString(R.string.error_raw_transfer_not_supported)
                )
                logger.warn(PhotoSyncApp.logInfo + message)
                skipTransfer(
                    transferFile, PhotoSyncApp.appContext.resources.getString(
                        R.string.error_raw_transfer_not_supported
                    )
                )
                return false
            } else if (transferFile.uri?.scheme == null && (!(transferFile.isAccessible))) {
                loggerPrefix = "SendProvider"
                logger = Logger.getLogger(loggerPrefix)
                val message: String = String.format(
                    PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                    transferFile.filePath,
                    destinationServiceConfiguration!!.configurationIdentifier,
                    PhotoSyncApp.appContext.resources.getString(R.string.error_file_not_accessible)
                )
                logger.warn(PhotoSyncApp.logInfo + message)
                skipTransfer(
                    transferFile,
                    PhotoSyncApp.appContext.resources.getString(R.string.error_file_not_accessible)
                )
                return false
            } else {
                // The RAW+JPG mode is read per network and falls back to "rawjpg_both", which
                // never triggers either branch below.
                val rawJpgMode = if (PhotoSyncApp.isWifi) PhotoSyncPrefs.getStringPreference(
                    destinationServiceConfiguration,
                    "pref_key_service_wifi_rawjpg",
                    "rawjpg_both"
                ) else PhotoSyncPrefs.getStringPreference(
                    destinationServiceConfiguration,
                    "pref_key_service_callular_rawjpg",
                    "rawjpg_both"
                )

                // In raw-only mode, a JPG child of a RAW+JPG container is not uploaded. It is
                // passed to handleFileUploadSuccess so the parent's asset walk moves on to the
                // next sibling, and it is not counted as skipped.
                transferFile.parent?.let { parentFile ->
                    if
                            (parentFile.isRAWJPG && (rawJpgMode == "rawjpg_raw_only" && transferFile.isJPG())
                    ) {
                        loggerPrefix = "SendProvider"
                        logger = Logger.getLogger(loggerPrefix)
                        val message: String = String.format(
                            PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                            transferFile.filePath,
                            destinationServiceConfiguration!!.configurationIdentifier,
                            if (PhotoSyncApp.isWifi) PhotoSyncApp.appContext.resources.getString(
                                R.string.error_jpg_transfer_disabled_wifi
                            ) else PhotoSyncApp.appContext.resources.getString(R.string.error_jpg_transfer_disabled_cell)
                        )
                        logger.warn(PhotoSyncApp.logInfo + message)
                        handleFileUploadSuccess(transferFile)
                        return false
                    }
                }

                // In jpg-only mode, a RAW+JPG container with assets is not uploaded itself.
                // handleFileUploadSuccess, finding no parent and at least one asset, then starts
                // that container's first asset.
                if (rawJpgMode == "rawjpg_jpg_only" && transferFile.assets.count() > 0 && transferFile.isRAWJPG) {
                    loggerPrefix = "SendProvider"
                    logger = Logger.getLogger(loggerPrefix)
                    val message: String = String.format(
                        PhotoSyncApp.appContext.resources.getString(R.string.warning_file_skipped),
                        transferFile.filePath,
                        destinationServiceConfiguration!!.configurationIdentifier,
                        if (PhotoSyncApp.isWifi) PhotoSyncApp.appContext.resources.getString(
                            R.string.error_jpg_transfer_disabled_wifi
                        ) else PhotoSyncApp.appContext.resources.getString(R.string.error_jpg_transfer_disabled_cell)
                    )
                    logger.warn(PhotoSyncApp.logInfo + message)
                    handleFileUploadSuccess(transferFile)
                    return false
                }

                extractRecordingDate(transferFile)
            }
        }
        return true
    }

    abstract fun start()
    /**
     * The activity argument is not used; this only forwards to the listener's
     * onBeforeTransferStarts.
     */
    fun startTransferForActivity(
        activity: AppCompatActivity?,
        listener: BeforeTransferStartsListener?
    ) {
        listener?.onBeforeTransferStarts()
    }

    /**
     * Nothing happens without a destination service. If the service defines a non-empty
     * caption-change fragment, the caption screen is opened and the folder browser is never
     * reached, even when sendActivity is not a HUDSending and nothing opens at all. Otherwise the
     * remote folder browser opens, and results return through HUDSending's
     * selectBeforeTransferContract.
     */
    protected fun selectBeforeTransfer() {
        if (destinationService != null) {
            val captionChangeFragment =
                destinationService!!.captionChangeFragement
            if ((captionChangeFragment != null)) {
                if (captionChangeFragment.length > 0) {
                    val bundle = Bundle()
                    bundle.putString("fragment", destinationService!!.captionChangeFragement)
                    bundle.putBoolean("isTransfer", true)
                    bundle.putBoolean("isStartedForResult", true)
                    if ((sendActivity != null) && (sendActivity is HUDSending)) {
                        startTabletAwareActivity(
                            (sendActivity as Activity),
                            CaptionChangeActivity::class.java,
                            (sendActivity as HUDSending).selectBeforeTransferContract,
                            bundle
                        )
                        return
                    }
                    return
                }
            }
            val bundle = Bundle()
            bundle.putString("fragment", destinationService!!.remoteFolderBrowserFragment)
            // Services that are not folder based get the "gallery" flag so the browser shows their
            // albums.
            if (!destinationService!!.isFolderBased) {
                bundle.putString("gallery", "1")
            }
            bundle.putBoolean("isTransfer", true)
            bundle.putBoolean("isStartedForResult", true)
            if ((sendActivity != null) && (sendActivity is HUDSending)) {
                startTabletAwareActivity(
                    (sendActivity as Activity),
                    FolderBrowserActivity::class.java,
                    (sendActivity as HUDSending).selectBeforeTransferContract,
                    bundle
                )
            }
        }
    }

    abstract fun transferObjectToTarget(transferFile: MediaFile)

    /**
     * This is the normal end of a run. It counts one more total transfer, clears the global
     * sending state, flags a refresh when the active album is the new or synced listing, shows the
     * error and skip alerts, and finally unregisters the receiver so late broadcasts cannot
     * restart the loop.
     */
    protected open fun stopTransferWithoutFailure() {
        PhotoSyncPrefs.increaseTotalTransfers()
        sendListener?.onStopTransfer()
        PhotoSyncApp.sending = false
        AutotransferManager.runningAutotransfer = null
        PhotoSyncApp.redrawNeeded = true
        if (PhotoSyncApp.activeAlbumID != null) {
            if ((PhotoSyncApp.activeAlbumID == "new_objects") || (PhotoSyncApp.activeAlbumID == "synced_objects")) {
                PhotoSyncApp.refreshNeeded = true
            }
        }
        // Alerts are shown before the receiver is removed, while sendActivity and the shared skip
        // maps still describe this run.
        checkIfTransferErrorsOccured()

        // On API 30 and above, deletion after transfer is left to whatever handles this broadcast,
        // and it is only sent while the app is in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Foreground.isForeground()) {
                val revealIntent = Intent("com.elsavo.photosync.removemarkedfordeletion")
                PhotoSyncApp.appContext.sendBroadcast(revealIntent)
            }
        }

        unregisterReceivers()
    }

    /**
     * Aborts the current item: it notifies the listener and records a failed transfer whose path
     * is the resolved subfolder, "/" and the formatted file name. A NullPointerException while
     * building that entry, for instance from a missing configuration, means nothing is recorded.
     * The global sending state and the receiver are left unchanged here.
     */
    open fun stopTransfer(transferFile: MediaFile?, message: String) {
        val loggerPrefix = "SendProvider"
        val logger = Logger.getLogger(loggerPrefix)
        sendListener?.onStopTransfer()
        sendListener?.onTransferAbortion(transferFile, message)
        if (transferFile != null) {
            try {
                AppPreferences.addTransfer(0, transferFile.filePath ?: "", destinationServiceConfiguration!!.service.targetId, PhotoSyncPrefs.replaceSubfolderPlaceholders(destinationServiceConfiguration!!, transferFile) + "/" + transferFile.filenameWithFormat(destinationServiceConfiguration!!, destinationServiceConfiguration!!.filenameType, PhotoSyncPrefs.getStringPreference(destinationServiceConfiguration, "pref_key_file_extension", "original")), transferFile.size, false, Exception(message))
            } catch (_: NullPointerException) {
            }
        }
        logger.error(PhotoSyncApp.logInfo + message)
    }

    /**
     * Completes one item; e is null on success or carries the upload error. It records the
     * transfer, may re-send a HEIF variant, and walks container assets. When an item and all its
     * assets are done, it cleans up, advances transferCounter and broadcasts for the next item.
     * The listener's success callback runs on every path except the HEIF re-send.
     */
    fun handleFileUploadSuccess(currentTransfer: MediaFile, e: IOException?) {
        // Any completed item resets the consecutive error count, whether or not e is set.
        errorCount = 0
        currentTransfer.cleanup()
        if (!isCrossTransfer) {
            if (destinationServiceConfiguration != null) {
                AppPreferences.addTransfer(0, currentTransfer.filePath ?: "", destinationServiceConfiguration!!.service.targetId, PhotoSyncPrefs.replaceSubfolderPlaceholders(destinationServiceConfiguration!!, currentTransfer) + "/" + currentTransfer.filenameWithFormat(destinationServiceConfiguration!!, destinationServiceConfiguration!!.filenameType, PhotoSyncPrefs.getStringPreference(destinationServiceConfiguration, "pref_key_file_extension", "original")), currentTransfer.size, e == null, e)

                val cfgId = if (PhotoSyncApp.isWifi) "pref_key_service_wifi_heifjpeg" else "pref_key_service_cellular_heifjpeg"
                val convertToJPEG = PhotoSyncPrefs.getStringPreference(destinationServiceConfiguration,
                    cfgId, "off")
                val currentTransferSize = if (PhotoSyncApp.isWifi) transferSize(destinationServiceConfiguration!!) else transferSizeCellular(destinationServiceConfiguration!!)
                if (currentTransfer.isHEIF()) {
                    // HEIF in "both" mode at original size (-1) is sent twice. The first pass has
                    // transferVariation false, so performOperationsOnMediaFile leaves it
                    // unconverted. Here the flag becomes true and the same file is sent again, now
                    // converted to JPEG. On the second completion the flag is true, so execution
                    // falls through.
                    if ((convertToJPEG == "both") && (currentTransfer.transferVariation == false) && (currentTransferSize == -1)) {
                        currentTransfer.transferVariation = true
                        transferObjectToTarget(currentTransfer)
                        return
                    }
                }

                // Container walk: for a parent with assets [A, B], finishing A starts B. Finishing
                // B cleans up the parent using B's error state, advances the counter once and
                // broadcasts. The container itself counts as one queue item.
                currentTransfer.parent?.let { parentFile ->
                    val nextIndex = parentFile.assets.indexOf(currentTransfer) + 1
                    if (nextIndex < parentFile.assets.count()) {
                        val nextFile = parentFile.assets[nextIndex]
                        PhotoSyncApp.lastTransferredFile = nextFile
                        transferObjectToTarget(nextFile)

                    } else {
                        if (e == null) {
                            cleanupAfterSuccessfulTransfer(currentTransfer.parent)
                        } else {
                            cleanupAfterUnsuccessfulTransfer(currentTransfer.parent, e)
                        }
                        transferCounter++
                        val intent = Intent("com.elsavo.photosync.transferobject-broadcast")
                        intent.putExtra("class", this.javaClass.simpleName)
                        (PhotoSyncApp.appContext).sendBroadcast(intent)
                    }
                } ?: run {
                    // An item without a parent that has assets starts its first asset instead of
                    // finishing. One without assets finishes directly.
                    currentTransfer.assets.let { assets ->
                        if (assets.count() > 0) {
                            val firstChildFile = assets[0]
                            PhotoSyncApp.lastTransferredFile = firstChildFile
                            transferObjectToTarget(firstChildFile)
                        } else {
                            if (e == null) {
                                cleanupAfterSuccessfulTransfer(currentTransfer)
                            } else {
                                cleanupAfterUnsuccessfulTransfer(currentTransfer, e)
                            }
                            transferCounter++
                            val intent = Intent("com.elsavo.photosync.transferobject-broadcast")
                            intent.putExtra("class", this.javaClass.simpleName)
                            (PhotoSyncApp.appContext).sendBroadcast(intent)
                        }
                    }
                }
            } else {
                // Without a configuration, the item is cleaned up through the success path,
                // counted and followed by the next-item broadcast.
                cleanupAfterSuccessfulTransfer(currentTransfer)
                transferCounter++
                val intent = Intent("com.elsavo.photosync.transferobject-broadcast")
                intent.putExtra("class", this.javaClass.simpleName)
                (PhotoSyncApp.appContext).sendBroadcast(intent)
            }
        } else {
            // In a cross transfer, the source file is marked as no longer new and the counter
            // advances, but no broadcast is sent, so the next step is driven elsewhere.
            currentTransfer.crossTransferSource?.setNewAndSave(false)
            transferCounter++
        }
        sendListener?.handleFileUploadSuccess(currentTransfer)
    }

    /**
     * The single-argument form also clears isUploading, which the two-argument form does not do.
     */
    fun handleFileUploadSuccess(currentTransfer: MediaFile) {
        isUploading = false
        handleFileUploadSuccess(currentTransfer,null)
    }

    /**
     * Ends the whole run after a failure: it cleans up the file, clears the global sending state
     * and unregisters the receiver. Unlike stopTransferWithoutFailure, it neither counts a total
     * transfer nor shows alerts.
     */
    fun handleFileUploadFailure(currentTransfer: MediaFile?, errorCode: Int = 0, errorText: String = "") {
        currentTransfer?.cleanup( )
        isUploading = false
        sendListener?.onStopTransfer()
        PhotoSyncApp.sending = false
        AutotransferManager.runningAutotransfer = null
        PhotoSyncApp.redrawNeeded = true
        if (PhotoSyncApp.activeAlbumID != null) {
            if ((PhotoSyncApp.activeAlbumID == "new_objects") || (PhotoSyncApp.activeAlbumID == "synced_objects")) {
                PhotoSyncApp.refreshNeeded = true
            }
        }
        unregisterReceivers()
    }
    /**
     * With client-side encryption configured, encryption runs through TBAssetEncryptorDecryptor
     * and reports through EncryptFileCompletion. Otherwise onSuccess is called immediately on the
     * calling thread.
     */
    fun encryptFileIfNecessary(
        file: MediaFile,
        config: ServiceConfiguration,
        listener: FileEncryptionListener
    ) {

        if (usesClientSideEncryption(config)) {
            val fileEncrypter = TBAssetEncryptorDecryptor(file, config)
            fileEncrypter.encryptWithCompletionBlock(EncryptFileCompletion(listener, file))
        }
        else {
            listener.onSuccess()
        }
    }
    /**
     * Callback for encryptFileIfNecessary: onError carries a message, onSuccess means the upload
     * may proceed.
     */
    interface FileEncryptionListener {
        fun onError(message: String)
        fun onSuccess()
    }
    /**
     * Shows up to two alerts, and only while the app is in the foreground with a sendActivity: one
     * for files in skippedWithError and one for files in skippedByCondition. Both use the same
     * plural resource with the file count and configuration identifier. For example, 3 errors
     * select the quantity form for 3. The error branch requires destinationServiceConfiguration to
     * be set.
     */
    protected fun checkIfTransferErrorsOccured() {
        if (hadErrorsDuringTransfer() && (Foreground.isForeground())) {
            // Show separate error alert view if transfer errors occurred
            if (sendActivity != null) {
                val filesWithError = ArrayList<String>()
                // Only the size of this list is used in the message.
                for ((key) in PhotoSyncApp.skippedWithError) {
                    filesWithError.add(key.filePath ?: "")
                }
                val bodyText: String
                val message: String = PhotoSyncApp.appContext.resources.getQuantityString(
                    R.plurals.object_transfer_error,
                    filesWithError.size
                )
                bodyText = String.format(message, filesWithError.size, destinationServiceConfiguration!!.configurationIdentifier)
                PhotoSyncApp.alertList(
                    sendActivity as FragmentActivity?,
                    PhotoSyncApp.appContext.resources.getString(R.string.error),
                    bodyText, "error",
                    PhotoSyncApp.appContext.resources.getString(R.string.ok), 0, null, 0, 2
                )
            }
        }

        if (getSkippedDuringTransfer() > 0) {
            // Show separate warning alert view if at least 1 file was skipped due to settings
            if ((destinationServiceConfiguration != null) && (
                    (PhotoSyncApp.isWifi && wifiSkippedMediaWarning(
                        destinationServiceConfiguration!!
                    )) ||
                            ((!(PhotoSyncApp.isWifi) && cellularSkippedMediaWarning(
                                destinationServiceConfiguration!!
                            )))) && (Foreground.isForeground())
            ) {
                if (sendActivity != null) {
                    val filesWithError = ArrayList<String>()
                    for ((key) in PhotoSyncApp.skippedByCondition) {
                        filesWithError.add(key.filePath ?: "")
                    }
                    val message: String
                    message = PhotoSyncApp.appContext.resources.getQuantityString(
                        R.plurals.object_transfer_error,
                        filesWithError.size
                    )
                    val bodyText = String.format(message, filesWithError.size, destinationServiceConfiguration!!.configurationIdentifier)
                    PhotoSyncApp.alertList(
                        sendActivity as FragmentActivity?,
                        PhotoSyncApp.appContext.resources.getString(R.string.warning),
                        bodyText, "warning",
                        PhotoSyncApp.appContext.resources.getString(R.string.ok), 0, null, 0, 0
                    )
                }
            }
        }
    }

    /**
     * Skips one item: it records the reason in skippedByCondition, advances transferCounter and,
     * outside cross transfers, broadcasts for the next item. With a null file the counter still
     * advances but nothing is recorded. The listener sees the skip as a success, so progress
     * displays keep moving.
     */
    fun skipTransfer(transferFile: MediaFile?, message: String) {
        isUploading = false
        cleanupAfterSkippedTransfer(transferFile, message)
        transferCounter++
        if (!isCrossTransfer) {
            val intent = Intent("com.elsavo.photosync.transferobject-broadcast")
            intent.putExtra("class", this.javaClass.simpleName)
            (PhotoSyncApp.appContext).sendBroadcast(intent)
        }

        transferFile?.let {
            sendListener?.handleFileUploadSuccess(it)
        }
    }

    /**
     * Removes the item from the autotransfer queue and marks it as no longer new. On API 30 and
     * above it saves the delete-after-transfer setting in the same step, while older versions
     * handle deletion in cleanupAfterSuccessfulTransfer. Finally it bumps the listener's
     * sent-video or sent-photo count.
     */
    protected fun updateDatabase(transferFile: MediaFile) {
        AppPreferences.deleteQueuedAutotransferEntry(transferFile.mediaStoreId)
        // Update synced status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            transferFile.setNewAndDeleteStatusAndSave(
                false,
                PhotoSyncPrefs.getDeleteAfterTransfer(destinationServiceConfiguration)
            )
        } else {
            transferFile.setNewAndSave(false)
        }

        (transferFile.isVideo()).let {
            if (it) {
                sendListener?.let {
                    sendListener?.increaseSentVideos()
                }
            } else {
                sendListener?.let {
                    sendListener?.increaseSentPhotos()
                }
            }
        }
    }

    /**
     * Downloads a shared item's uri into its filePath, and completion goes through
     * DownloadSharedFileListener. If the item has no uri or no filePath, no download starts and
     * the listener is never called.
     */
    protected fun downloadSharedFile(transferFile: MediaFile, listener: PreUploadActionListener?) {
        transferFile.uri?.let { uri ->
            val localUri = transferFile.filePath
            localUri?.let {
                downloadTask = DownloadUriTask(
                    uri,
                    it,
                    DownloadSharedFileListener(transferFile, listener, this)
                )
                downloadTask?.execute()
                sendListener?.onShowAdditionalInformation(PhotoSyncApp.appContext.resources.getString(R.string.downloading_file))
            }
        }
    }

    /**
     * Uses the local list when present, otherwise the global ID list. For example, a local list of
     * 4 gives 4 even if the global list holds 10.
     */
    protected val transferObjectCount: Int
        get() {
            if (transferObjects != null) {
                return transferObjects!!.size
            } else {
                return PhotoSyncApp.transferObjects.count()
            }
        }

    fun onResumeHandler() {

    }

    // Add transfer objects
    fun addTransferObjects(objects: List<MediaFile>) {
        // A copy is kept so later changes to the caller's list do not shift the indices used by
        // transferCounter.
        this.transferObjects = ArrayList(objects)
    }

    /**
     * Returns null for an index out of range, or when the global ID lookup throws. When the local
     * list is set, the global list is never consulted.
     */
    protected fun transferFileForIndex(index: Int): MediaFile? {
        if (transferObjects != null) {
            return try {
                transferObjects!![index]
            } catch (e: Exception) {
                null
            }
        }
        try {
            val objectId = PhotoSyncApp.transferObjects[index]
            return VisualMediaStore.getMediaFileWithIdOrUri(objectId)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Starts the item at transferCounter, or ends the run when the counter has reached the queue
     * size. Progress is reported 1-based, so counter 0 of 5 shows as 1 of 5.
     */
    open fun transferObject() {
        // Transfer the next photo/video object
        isUploading = true
        if (transferCounter >= transferObjectCount) {
            // Transfer is ready
            val loggerPrefix = "Sending"
            val logger = Logger.getLogger(loggerPrefix)
            logger.debug(
                PhotoSyncApp.logInfo + String.format(
                    "Transfer counter (%1\$d) >= number of objects to transfer (%2\$d). Stop the transfer.",
                    transferCounter, transferObjectCount
                )
            )
            stopTransferWithoutFailure()
            return
        }

        // Call onStartTransfer method if first transfer
        if (transferCounter == 0) {
            sendListener?.onStartTransfer()
        }
        sendListener?.onUploadCounterChange((transferCounter) + 1, transferObjectCount)

        val transferFile = transferFileForIndex(transferCounter)
        // The file is reset before use, so state left from an earlier attempt does not carry over.
        transferFile?.reset()

        if (transferFile == null) {
            val loggerPrefix = "Sending"
            val logger = Logger.getLogger(loggerPrefix)
            logger.error(PhotoSyncApp.logInfo + "Transfer file at index " + transferCounter + " no found, stopping transfer")
            // During autotransfer a missing file is skipped, which advances the queue; the queued
            // entry is removed when its ID parses as a Long. Outside autotransfer, stopTransfer
            // ends processing at this index without advancing.
            if (AppPreferences.autotransfer != null) {
                try {
                    // The global ID must parse as a Long to drop it from the queue. If it does not,
                    // the entry is only skipped.
                    val objectId = (PhotoSyncApp.transferObjects[transferCounter].toLong())
                    AppPreferences.deleteQueuedAutotransferEntry(objectId)
                    skipTransfer(null, PhotoSyncApp.appContext.resources.getString(R.string.error_file_not_accessible))
                    val loggerPrefix = "Auto transfer"
                    Logger.getLogger(loggerPrefix).error(PhotoSyncApp.logInfo + PhotoSyncApp.appContext.resources.getString(R.string.error_file_not_accessible))
                } catch (e: NumberFormatException) {
                    Log.e(TAG, PhotoSyncApp.getExceptionMessage(e,"Error converting object ID: "))
                    skipTransfer(null, PhotoSyncApp.appContext.resources.getString(R.string.error_file_not_accessible))
                }
            } else {
                stopTransfer(MediaFile.empty(), PhotoSyncApp.appContext.resources.getString(R.string.file_not_found))
            }
            return
        }
        transferFile?.let { file ->
            sendListener?.onStartTransferFile(file)
            sendListener?.onThumbnailChange(file)

            // The temporary download is cleared and lastTransferredFile is set before the subclass
            // starts sending.
            initBeforeTransferObject()
            PhotoSyncApp.lastTransferredFile = transferFile
            transferObjectToTarget(file)
        }

    }

    /**
     * Prepares an image before upload and starts at most one operation. Priority is HEIF-to-JPEG
     * conversion, then resize, then GPS removal. A started operation returns early, and its helper
     * listener delivers onOperationsPerformed later. Videos, RAW files and a missing configuration
     * report an empty list at once.
     */
    protected fun performOperationsOnMediaFile(
        transferFile: MediaFile,
        listener: PerformMediaFileOperationsListener
    ) {

        val operations = ArrayList<Int>()

        listener.onBeforePerformOperations()

        if (destinationServiceConfiguration != null) {
            if (transferFile.isVideo() || transferFile.isRAW()) {
                listener.onOperationsPerformed(operations, null, null)
                return
            }

            val cfgId = if (PhotoSyncApp.isWifi) "pref_key_service_wifi_heifjpeg" else "pref_key_service_cellular_heifjpeg"
            val convertToJPEG = PhotoSyncPrefs.getStringPreference(destinationServiceConfiguration, cfgId, "off")

            // A value of -1 skips resizing; any other value is passed on as the resize size.
            val currentTransferSize = if (PhotoSyncApp.isWifi) transferSize(destinationServiceConfiguration!!) else transferSizeCellular(destinationServiceConfiguration!!)

            val autoRotatePrefKey = if (PhotoSyncApp.isWifi) "pref_key_auto_rotate_wifi" else "pref_key_auto_rotate_cellular"
            val autoRotate = PhotoSyncPrefs.getBooleanPreference(destinationServiceConfiguration, autoRotatePrefKey, false)

            val keepGPSBKey = if (PhotoSyncApp.isWifi) "pref_key_service_wifi_location_data" else "pref_key_service_cellular_location_data"
            // Location data is kept by default, so GPS removal happens only when the preference is
            // explicitly false.
            val removeGPS = !(PhotoSyncPrefs.getBooleanPreference(destinationServiceConfiguration, keepGPSBKey, true))

            if (transferFile.isHEIF()) {
                // On the variant pass, conversion happens only in "both" mode. On the first pass
                // it happens when a resize is due or the mode is "on". For example, mode "off"
                // with size 1024 still converts, and the size is handed to ConvertImageListener.
                if (if (transferFile.transferVariation) convertToJPEG == "both"
                    else (currentTransferSize != -1 || convertToJPEG == "on")) {

                    operations.add(OPERATION_CONVERT_TO_JPEG)
                    listener.onConvertImageStart()
                    transferFile.convertToJPEG(PhotoSyncPrefs.jpegConversionQuality(destinationServiceConfiguration!!),
                        ConvertImageListener(listener, operations, currentTransferSize,
                            transferFile, autoRotate, removeGPS))
                    return
                }
            }

            if (currentTransferSize != -1) {
                operations.add(OPERATION_RESIZE)
                listener.onResizeImageStart()
                transferFile.performImageOperationsAsync(currentTransferSize, autoRotate, removeGPS, ResizeListener(listener, operations, removeGPS, transferFile, currentTransferSize, autoRotate))
                return
            }

            // Auto-rotation never starts an operation on its own; with no resize and location data
            // kept, a file is reported unchanged even when autoRotate is true.
            if (removeGPS) {
                operations.add(OPERATION_REMOVE_GPS)
                listener.onRemoveGPSStart()
                transferFile.performImageOperationsAsync(currentTransferSize, autoRotate, removeGPS, RemoveGpsOnlyListener(listener, operations))
                return
            }

        }
        listener.onOperationsPerformed(operations, null, null )
    }

    protected fun initBeforeTransferObject() {
        temporaryDownload = null
    }

    /**
     * Outside cross transfers, the file goes into skippedByCondition with its reason and leaves
     * the autotransfer queue. It stays selected only when the keep-after-transfer preference is
     * on. In cross transfers, the local copy at filePath is deleted.
     */
    protected fun cleanupAfterSkippedTransfer(transferFile: MediaFile?, message: String) {
        try {
            if (!isCrossTransfer) {
                if (transferFile != null) {
                    PhotoSyncApp.skippedByCondition.put(transferFile, IOException(message))
                    AppPreferences.deleteQueuedAutotransferEntry(transferFile.mediaStoreId)
                    if (!(PhotoSyncPrefs.getBoolPreference("pref_key_keep_after_transfer", false))) {
                        val loggerPrefix = "SendProvider"
                        Logger.getLogger(loggerPrefix)
                            .info(PhotoSyncApp.logInfo + "Cleanup: Remove selection from file " + transferFile.displayName)
                        transferFile.isSelected = false
                    } else {
                        val loggerPrefix = "SendProvider"
                        Logger.getLogger(loggerPrefix)
                            .info(PhotoSyncApp.logInfo + "Cleanup: Keep selection from file " + transferFile.displayName)
                        transferFile.isSelected = true
                    }
                }
            } else {
                if (transferFile != null) {
                    File(transferFile.filePath).delete()
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            val loggerPrefix = "SendProvider"
            Logger.getLogger(loggerPrefix).error(PhotoSyncApp.logInfo + "Index out of bounds")
        }
    }

    /**
     * Outside cross transfers, the file is recorded in skippedWithError only when an exception is
     * given. It stays selected and is marked with an error in AppPreferences. In cross transfers,
     * the local copy is deleted.
     */
    protected fun cleanupAfterUnsuccessfulTransfer(transferFile: MediaFile?, e: IOException?) {
        try {
            if (!isCrossTransfer) {
                if (transferFile != null) {
                    if (e != null) {
                        PhotoSyncApp.skippedWithError.put(transferFile, e)
                    }
                    transferFile.isSelected = true
                    AppPreferences.setError(transferFile)
                }
            } else {
                if (transferFile != null) {
                    File(transferFile.filePath).delete()
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            val loggerPrefix = "SendProvider"
            Logger.getLogger(loggerPrefix).error(PhotoSyncApp.logInfo + "Index out of bounds")
        }
    }

    /**
     * Outside cross transfers, the selection is kept only when keep-after-transfer is on and
     * delete-after-transfer is "no". Every other combination clears it and broadcasts the changed
     * media store ID. The database is then updated, and below API 30 the file may also be deleted.
     */
    protected fun cleanupAfterSuccessfulTransfer(transferFile: MediaFile?) {
        try {
            if (!isCrossTransfer) {
                if (transferFile != null) {
                    if (!(PhotoSyncPrefs.getBoolPreference("pref_key_keep_after_transfer", false)) || !(PhotoSyncPrefs.getDeleteAfterTransfer(destinationServiceConfiguration) == "no")) {
                        val loggerPrefix = "SendProvider"
                        Logger.getLogger(loggerPrefix)
                            .info(PhotoSyncApp.logInfo + "Cleanup: Remove selection from file " + transferFile.displayName)
                        transferFile.isSelected = false
                        val intent = Intent("com.elsavo.photosync.selectionchanged-broadcast")
                        intent.putExtra("mediastoreid", transferFile.mediaStoreId)
                        (PhotoSyncApp.appContext).sendBroadcast(intent)
                    } else {
                        val loggerPrefix = "SendProvider"
                        Logger.getLogger(loggerPrefix)
                            .info(PhotoSyncApp.logInfo + "Cleanup: Keep selection from file " + transferFile.displayName)
                        transferFile.isSelected = true
                    }
                    updateDatabase(transferFile)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Below API 30, deletion runs in the background on defaultScope without
                        // waiting. "photos_only" excludes videos, "videos_only" excludes
                        // everything else, and any other value deletes nothing.
                        when (PhotoSyncPrefs.getDeleteAfterTransfer(destinationServiceConfiguration)) {
                            "photos_videos" -> {
                                defaultScope.launch {
                                    CleanupTransferFileAction(transferFile)()
                                }
                            }
                            "photos_only" -> {
                                if (!(transferFile.isVideo())) {
                                    defaultScope.launch {
                                        CleanupTransferFileAction(transferFile)()
                                    }
                                }
                            }
                            "videos_only" -> {
                                if (transferFile.isVideo()) {
                                    defaultScope.launch {
                                        CleanupTransferFileAction(transferFile)()
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (transferFile != null) {
                    File(transferFile.filePath).delete()
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            val loggerPrefix = "SendProvider"
            Logger.getLogger(loggerPrefix).error(PhotoSyncApp.logInfo + "Index out of bounds")
        }
    }

    /**
     * These helpers read the shared PhotoSyncApp maps, which hold results from every provider
     * since the last one was constructed.
     */
    protected fun hadErrorsDuringTransfer(): Boolean {
        return PhotoSyncApp.skippedWithError.size > 0
    }

    protected fun errorsDuringTransfer(): HashMap<MediaFile, IOException> {
        return PhotoSyncApp.skippedWithError
    }

    fun getSkippedDuringTransfer(): Int {
        return PhotoSyncApp.skippedByCondition.size
    }

    /**
     * Callback invoked when work that must finish before an upload, such as a download, completes.
     */
    interface PreUploadActionListener {
        fun onPreUploadActionSuccess()
    }

    /**
     * Every step callback defaults to a no-op. onOperationsPerformed is required and receives the
     * OPERATION_* codes that were started, plus a result file or an error when an operation
     * produced one.
     */
    interface PerformMediaFileOperationsListener {
        fun onBeforePerformOperations( ) {}
        fun onRotateImageStart( ) {}
        fun onRotateImageEnd( ) {}
        fun onResizeImageStart( ) {}
        fun onResizeImageEnd( ) {}
        fun onConvertImageStart( ) {}
        fun onConvertImageEnd( ) {}
        fun onRemoveGPSStart( ) {}
        fun onRemoveGPSEnd( ) {}
        fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?)
    }

    interface BeforeTransferStartsListener {
        fun onBeforeTransferStarts()
    }

    /**
     * Callback reporting either the created transfer file or the error that stopped its creation.
     */
    interface CreateTransferFileListener {
        fun onTransferFileCreateSuccess(f: File)
        fun onTransferFileCreateFailure(error: Error)
    }

    /**
     * Each transfer-object broadcast is handled off the main thread. The intent, including the
     * sender's simple class name in "class", is passed unchanged to TransferObjectOnReceiveAction
     * together with this provider.
     */
    private inner class TransferObjectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            networkScope.launch {
                TransferObjectOnReceiveAction(intent, this@SendProvider)()
            }
        }
    }

    /**
     * The stored preference is a JSON object keyed by basePath, with each entry holding "name" and
     * "id". For example, saving name X and id 1 under base path /a updates only the "/a" entry and
     * leaves entries for other base paths intact. A malformed stored string is logged and nothing
     * is saved.
     */
    protected fun saveTargetAlbum() {
        val savedTargetAlbumsString = PhotoSyncPrefs.getStringPreference(destinationServiceConfiguration, "defaultTargetAlbum", "{}")
        try {
            val savedTargetAlbums = JSONObject(savedTargetAlbumsString)
            val updatedTargetAlbum = JSONObject()

            updatedTargetAlbum.put("name", targetAlbumName)
            updatedTargetAlbum.put("id", targetAlbumId)
            savedTargetAlbums.put(basePath, updatedTargetAlbum)

            PhotoSyncPrefs.setPreference(destinationServiceConfiguration, "defaultTargetAlbum", savedTargetAlbums.toString())
            destinationServiceConfiguration?.save()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
    /**
     * Key under which this provider's default target album is stored and read.
     */
    abstract val basePath: String?

    abstract fun canCreateFolders(): Boolean


    /**
     * Returns the saved album name for basePath, or an empty string when the entry, the name or
     * valid JSON is missing.
     */
    protected fun getSavedTargetAlbumName(): String {
        val savedTargetAlbumsString = PhotoSyncPrefs.getStringPreference(destinationServiceConfiguration, "defaultTargetAlbum", "{}")
        try {
            val savedTargetAlbums = JSONObject(savedTargetAlbumsString)
            if (savedTargetAlbums.has(basePath)) {
                val existingAlbum = savedTargetAlbums.getJSONObject(basePath)
                if (existingAlbum.has("name")) {
                    return existingAlbum.getString("name")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Same lookup as getSavedTargetAlbumName, but for the album ID.
     */
    protected fun getSavedTargetAlbumId(): String {
        val savedTargetAlbumsString = PhotoSyncPrefs.getStringPreference(destinationServiceConfiguration, "defaultTargetAlbum", "{}")
        try {
            val savedTargetAlbums = JSONObject(savedTargetAlbumsString)
            if (savedTargetAlbums.has(basePath)) {
                val existingAlbum = savedTargetAlbums.getJSONObject(basePath)
                if (existingAlbum.has("id")) {
                    return existingAlbum.getString("id")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * An IllegalArgumentException or NullPointerException from ReceiverManager is logged and not
     * rethrown, so stop and failure paths can call this without checking whether the receiver is
     * still registered.
     */
    fun unregisterReceivers() {
        try {
            ReceiverManager.unregisterReceiver(transferObjectReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e,": "))
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e,": "))
        }
    }

    companion object {
        val MAX_ERROR_COUNT = 3
        val TAG = "SendProvider"

        /**
         * These codes make up the list passed to onOperationsPerformed, identifying which
         * preparation step ran.
         */
        val OPERATION_RESIZE = 1
        val OPERATION_CONVERT_TO_JPEG = 2
        val OPERATION_REMOVE_GPS = 3
    }
}
