/*
 * Runs a cross transfer: remote files are downloaded from the active service and uploaded to the
 * cross-target service, and a HUD dialog shows the progress of both sides. `onCreate` binds the
 * views and sets their titles, then calls `startCrosstransfer`, which starts the upload provider
 * and then the downloader. Download callbacks update the download panel. Files handed over through
 * `onUploadFileAdded` go into the `uploadFiles` queue. Each upload success pops the head of that
 * queue, starts the next upload and asks for more downloads while the queue holds at most
 * `DOWNLOAD_BUFFER` files. The shared `isCanceled` flag stops new work once `cancel` has run, and
 * `finishCrossTransfer` ends the session.
 */
package com.elsavo.photosync.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ViewSwitcher

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.formattedFileSize
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.CrossTransferDownloader
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.CrossTransferUploadAdapter
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.services.CrossTransferListener
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.widgets.ChangeableLinearLayoutManager

import java.io.File
import java.util.Date
import java.util.function.Consumer

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

/**
 * The activity listens to both sides of the transfer: the downloader calls back through
 * `CrossTransferListener`, and the upload provider calls back through `SendListener`.
 */
class HUDCrossTransfer : HUDActivity(), CrossTransferListener, SendListener {
    /**
     * Local files waiting to upload, in queue order. Only index 0 is ever passed to the uploader,
     * and a file is removed when its upload succeeds.
     */
    private var uploadFiles: ArrayList<MediaFile> = ArrayList()
    /**
     * Remote sources of the files that uploaded successfully. `finishCrossTransfer` toggles their
     * remote selection.
     */
    private var uploadedFiles: ArrayList<RemoteFile> = ArrayList()

    private var uploadRecyclerView: RecyclerView? = null
    private var uploadLayoutManager: ChangeableLinearLayoutManager? = null
    private var uploadAdapter: CrossTransferUploadAdapter? = null

    lateinit var parentPanel: LinearLayoutCompat
    lateinit var backgroundView: CardView
    /**
     * Finishes and clears the hidden action menu activity, if one is set, before closing this HUD.
     */
    protected fun finishHUDCrossTransfer() {
        PhotoSyncApp.getHiddenActionMenu()?.finish()
        PhotoSyncApp.setHiddenActionMenu(null)

        finish()
    }


    private var viewSwitcher: ViewSwitcher? = null
    private var downloadStartEndStatus: AppCompatTextView? = null
    private var downloadProgressFilecount: AppCompatTextView? = null
    private var downloadTitleArrow: AppCompatTextView? = null
    private var downloadTitle: AppCompatTextView? = null
    private var downloadingSwitcher: ViewSwitcher? = null
    private var downloadFilename: AppCompatTextView? = null
    private var downloadFileProgress: AppCompatTextView? = null
    private var downloadProgressBar: RoundCornerProgressBar? = null
    private var downloadThumbnail: ImageView? = null
    /**
     * Time in milliseconds of the last download progress update that reached the UI. It starts at
     * 0, so the first progress callback always passes the throttle.
     */
    private var lastDownloadProgressTime: Long = 0
    /**
     * Minimum gap between download progress redraws. For example, with callbacks at 1000, 1300 and
     * 1600 ms, only the first and third are drawn.
     */
    private val downloadProgressInterval: Long = 500

    private var uploadingSwitcher: ViewSwitcher? = null
    private var uploadTitleArrow: AppCompatTextView? = null
    private var uploadTitle: AppCompatTextView? = null
    private var uploadStartEndStatus: AppCompatTextView? = null
    private var uploadProgressFilecount: AppCompatTextView? = null
    private var lastUploadProgressTime: Long = 0
    private val uploadProgressInterval: Long = 500


    private var wolPanel: LinearLayoutCompat? = null
    private var wolMessage: AppCompatTextView? = null
    private var wolCountdown: AppCompatTextView? = null
    private var cancelWoLButton: AppCompatButton? = null
    /**
     * Tracks which child `uploadingSwitcher` shows, so `updateUploader` flips it only when the
     * queue changes between empty and non-empty.
     */
    private var showUploadingView = false

    private var callDelayed: Runnable? = null
    private var delayedHandler: Handler? = null
    private var countDownTimer: CountDownTimer? = null

    private var isCanceled = false
    private var transferredPhotos = 0
    private var transferredVideos = 0

    /**
     * Number of downloads started so far. It is compared with the remote selection count to detect
     * that the last download has finished.
     */
    private var downloadCounter = 0
    /**
     * Number of uploads finished so far. When it equals the remote selection count, the transfer
     * closes.
     */
    private var uploadCounter = 0
    private var fileNumber = 0
    private var fileTotal = 0
    private var filePercent = 0.0
    private var receivingDevice: String? = null


    private var downloader: CrossTransferDownloader? = null
    private var uploader: SendProvider? = null

    /**
     * Registered in `onCreate`, because result launchers must be registered before the activity
     * starts. It is only used to open alert dialogs, and their result is ignored.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>


    private var cancelButton: AppCompatButton? = null

    /**
     * Finishes the HUD when a `BROADCAST_CLOSE` intent arrives through `ReceiverManager`.
     */
    private val closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()

    private inner class CloseActivityReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * Called by the window manager while the decor view is attached. When cross-window blur is on,
     * it swaps in the blurred theme drawable and removes the card's elevation and margins, so the
     * blurred background fills the window.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private val crossWindowBlurEnabledListener = Consumer<Boolean> { isEnabled: Boolean ->
        if (isEnabled) {
            backgroundView.background = ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_blurred_light, R.drawable.hud_background_blurred_dark), null)
            backgroundView.cardElevation = 0f
            val layoutParams = backgroundView.layoutParams
            (layoutParams as ViewGroup.MarginLayoutParams)
                .setMargins(0, 0, 0, 0)
            backgroundView.layoutParams = layoutParams
        }
    }

    /**
     * The theme is set before `super.onCreate` so that inflated views use it, and `isCanceled` is
     * reset first because `startCrosstransfer` at the end of this method checks it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        isCanceled = false
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)
        val logger: Logger = Logger.getLogger(TAG)
        logger.debug(PhotoSyncApp.getLogInfo() + "Start cross transfer HUD")
        // A tap outside the HUD does not dismiss it, so the dialog closes only through cancel, an
        // error or completion.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.hud_crosstransfer)

        // Keeps the screen on while the transfer runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setBackgroundBlurRadius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius))
            // The blur listener is added on attach and removed on detach, so it is only registered
            // while the window exists.
            window.decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    windowManager.addCrossWindowBlurEnabledListener(crossWindowBlurEnabledListener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    windowManager.removeCrossWindowBlurEnabledListener(crossWindowBlurEnabledListener)
                }
            })
        }


        val closeActivityFilter = IntentFilter(BROADCAST_CLOSE)
        // Registers the close receiver only once, even if `onCreate` runs again while it is still
        // registered.
        if (!ReceiverManager.isReceiverRegistered(closeActivityReceiver)) {
            ReceiverManager.registerReceiver(closeActivityReceiver, closeActivityFilter)
        }

        backgroundView= findViewById<View>(R.id.background) as CardView
        backgroundView.background = ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_light, R.drawable.hud_background_dark), null)

        parentPanel = findViewById<View>(R.id.parentPanel) as LinearLayoutCompat
        viewSwitcher = findViewById<View>(R.id.viewswitcher) as ViewSwitcher?

        downloadingSwitcher = findViewById<View>(R.id.downloading_switcher) as ViewSwitcher?
        downloadTitleArrow = findViewById<View>(R.id.download_title_arrow) as AppCompatTextView
        downloadTitle = findViewById<View>(R.id.download_title) as AppCompatTextView
        downloadProgressFilecount = findViewById<View>(R.id.download_progress_x_of_y) as AppCompatTextView
        downloadStartEndStatus = findViewById<View>(R.id.download_start_end_info) as AppCompatTextView

        downloadThumbnail = findViewById<View>(R.id.thumbnail) as ImageView
        downloadFilename = findViewById<View>(R.id.download_filename) as AppCompatTextView
        downloadProgressBar = findViewById<View>(R.id.download_progressbar) as RoundCornerProgressBar
        downloadFileProgress = findViewById<View>(R.id.download_progress) as AppCompatTextView

        uploadingSwitcher = findViewById<View>(R.id.uploading_switcher) as ViewSwitcher?
        uploadTitleArrow = findViewById<View>(R.id.upload_title_arrow) as AppCompatTextView
        uploadTitle = findViewById<View>(R.id.upload_title) as AppCompatTextView
        uploadProgressFilecount = findViewById<View>(R.id.upload_progress_x_of_y) as AppCompatTextView
        uploadStartEndStatus = findViewById<View>(R.id.upload_start_end_info) as AppCompatTextView

        uploadRecyclerView = findViewById<View>(R.id.upload_recyclerview) as RecyclerView
        uploadLayoutManager = ChangeableLinearLayoutManager(this)

        uploadRecyclerView!!.layoutManager = uploadLayoutManager
        uploadAdapter = CrossTransferUploadAdapter(this)
        uploadRecyclerView!!.adapter = uploadAdapter

        // Without an item animator, the frequent `notifyItemChanged` calls from upload progress
        // redraw rows directly instead of animating each change.
        uploadRecyclerView!!.itemAnimator = null

        wolPanel = findViewById<View>(R.id.wolpanel) as LinearLayoutCompat?
        wolMessage = findViewById<View>(R.id.wol_message) as AppCompatTextView
        wolCountdown = findViewById<View>(R.id.wol_countdown) as AppCompatTextView
        cancelWoLButton = findViewById<View>(R.id.btn_cancel_wol) as AppCompatButton

        transferredPhotos = 0
        transferredVideos = 0

        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> }

        cancelButton = findViewById<View>(R.id.btn_cancel) as AppCompatButton
        cancelButton!!.setText(R.string.cancel)
        cancelButton!!.setTextColor(PhotoSyncApp.buttonColorStateList())
        // Stops all transfers before tearing down, so no callback starts new work during
        // `finishCrossTransfer`.
        cancelButton!!.setOnClickListener {
            cancel()
            finishCrossTransfer()
        }
        cancelWoLButton!!.setText(R.string.cancel)
        cancelWoLButton!!.setTextColor(PhotoSyncApp.buttonColorStateList())
        cancelWoLButton!!.setOnClickListener {
            if (delayedHandler != null) {
                delayedHandler!!.removeCallbacksAndMessages(null)
            }
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
                countDownTimer = null
            }

            uiScope.launch {
                if(viewSwitcher?.currentView == wolPanel) {
                    viewSwitcher?.showPrevious()
                }
            }
            callDelayed?.let { Handler().post(it) }
        }

        val downloadService = PhotoSyncApp.getActiveServiceConfiguration()

        if (downloadService != null) {
            downloadTitleArrow!!.text = resourceTranslation(R.string.cross_transfer_download_arrow)
            downloadTitle!!.text = downloadService.configurationIdentifier + ":"
        }
        // Starts the counter at 0 of the number of selected remote files, which is also the total
        // that both counters are measured against.
        downloadProgressFilecount!!.text = java.lang.String.format(
            this.resources.getString(R.string.n_of_m), 0, PhotoSyncApp.getRemoteSelectionCount()
        )
        downloadStartEndStatus!!.text = this.resources.getString(R.string.waiting_for_downloads)

        val uploadService = PhotoSyncApp.getCrossTargetService()
        if (uploadService != null) {
            val uploadServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()

            if (uploadServiceConfiguration != null) {
                uploadTitleArrow!!.text = resourceTranslation(R.string.cross_transfer_upload_arrow)
                // Web services are labelled by their configuration identifier, and other services
                // by their title.
                if (uploadService.isWebService) {
                    uploadTitle!!.text = uploadServiceConfiguration.configurationIdentifier + ":"
                } else {
                    uploadTitle!!.text = uploadService.title + ":"
                }
            }
        }

        uploadStartEndStatus!!.text = this.resources.getString(R.string.waiting_for_uploads)

        // Must run after all views are bound, because the providers started here may call back
        // into the view fields at once.
        startCrosstransfer()

        overridePendingTransition(
            R.anim.zoom_in,
            R.anim.zoom_out
        )
    }

    /**
     * Both the uploader and the downloader are created only when a cross-target service exists.
     * The uploader is started first, so it is listening before any downloaded file reaches
     * `onUploadFileAdded`.
     */
    fun startCrosstransfer() {
        // Marks the app as both sending and receiving until `finishCrossTransfer` clears the
        // flags.
        PhotoSyncApp.setSending(true)
        PhotoSyncApp.setReceiving(true)

        val uploadService = PhotoSyncApp.getCrossTargetService()
        if (uploadService != null) {
            if (uploadService.isWebService) {
                // Web services get a fresh provider, built by reflection from the service's
                // provider class name and marked as a cross transfer. Other services use the
                // shared provider from `PhotoSyncApp`.
                uploader = PhotoSyncApp.createObject(uploadService.sendProvider) as SendProvider
                uploader!!.destinationService = PhotoSyncApp.getCrossTargetService()
                uploader!!.destinationServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
                uploader!!.isCrossTransfer = true
            } else {
                uploader = PhotoSyncApp.getSendProvider()
            }

            uploader?.sendListener = this
            uploader?.start()


            val downloadService = PhotoSyncApp.getActiveService()
            if (downloadService != null) {
                val downloadServiceConfiguration = PhotoSyncApp.getActiveServiceConfiguration()
                if (downloadServiceConfiguration != null) {
                    val settingsFragement = downloadService.settingsFragement

                    // For example, a fragment class `a.FooSettingsFragment` produces
                    // `a.FooCrossTransferDownloader`. The downloader gets the download objects and
                    // this activity as its listener before the first file is requested.
                    if (settingsFragement != null) {
                        // The downloader class is named after the service's settings fragment class
                        downloader = PhotoSyncApp.createObject(
                            settingsFragement.replace(
                                "SettingsFragment",
                                "CrossTransferDownloader"
                            )
                        ) as CrossTransferDownloader
                        downloader!!.init(downloadService, downloadServiceConfiguration, PhotoSyncApp.getDownloadObjects(), this)
                        // A cancel that happened during setup prevents the first download.
                        if(!isCanceled) {
                            downloader!!.downloadRemoteFile()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the flag first, so queue callbacks that check `isCanceled` stop issuing new uploads or
     * downloads, then cancels the adapter, the uploader and the downloader.
     */
    private fun cancel() {
        isCanceled = true
        uploadAdapter?.cancel()
        uploader?.cancel()
        downloader?.cancel()
    }

    /**
     * Toggles the remote selection of every uploaded source and deletes the local copies still in
     * `uploadFiles`. Successful uploads were already removed from that queue, so only files that
     * never finished uploading are deleted here.
     */
    fun finishCrossTransfer() {
        uploader?.stop()
        for (uploadedFile in uploadedFiles) {
            PhotoSyncApp.toggleRemoteSelected(uploadedFile)
        }
        for (uploadedFile in uploadFiles) {
            File(uploadedFile.filePath).delete()
        }
        PhotoSyncApp.setSending(false)
        PhotoSyncApp.setReceiving(false)
        finishHUDCrossTransfer()
    }

    /**
     * The first start flips `downloadingSwitcher` from the waiting text to the progress view. The
     * counter is incremented before it is shown, so the first file reads as 1 of n.
     */
    override fun onDownloadStart(file: RemoteFile) {
        if(downloadCounter == 0) {
            downloadingSwitcher?.showNext()
        }
        downloadCounter++
        uiScope.launch {
            if( downloadThumbnail != null) {
                // Loads the thumbnail from Glide's cache only, never from the network. The file's
                // placeholder shows when nothing is cached, and the image is scaled to 500 px and
                // center-cropped.
                GlideApp
                    .with(PhotoSyncApp.getAppContext())
                    .asBitmap()
                    .load(file)
                    .onlyRetrieveFromCache(true)
                    .placeholder(file.getRemoteFilePlaceholderDrawable(false, true))
                    .override(500)
                    .centerCrop()
                    .into(downloadThumbnail!!)
            }

            downloadProgressFilecount!!.text = java.lang.String.format(
                resources.getString(R.string.n_of_m), downloadCounter, PhotoSyncApp.getRemoteSelectionCount()
            )

            downloadFilename!!.text = file.decryptedFilename
            downloadFileProgress!!.text = java.lang.String.format(
                resources.getString(R.string.download_progress_short), formattedFileSize(0), formattedFileSize(file
                    .length)
            )
            downloadProgressBar!!.setProgress(0f)
        }
    }

    /**
     * Flips the upload panel when the queue becomes non-empty or empty, passes the queue to the
     * adapter, and refreshes rows from 0 up to one past the last visible row. For example, if the
     * last visible index is 2, `lastPos` becomes 3 and 4 items from 0 are refreshed.
     */
    fun updateUploader() {
        if(!showUploadingView && uploadFiles.size > 0) {
            showUploadingView = true
            uiScope.launch {
                uploadingSwitcher?.showNext()
            }
        } else if (showUploadingView && uploadFiles.size == 0) {
            showUploadingView = false
            uiScope.launch {
                uploadingSwitcher?.showPrevious()
            }
        }

        uploadAdapter!!.setUploadFiles(uploadFiles)

        // The fallback value applies only without a layout manager. `onCreate` always sets one, so
        // the visible-position branch normally decides the range.
        var lastPos: Int = if (uploadFiles.size > 1) uploadFiles.size else 1
        if(uploadRecyclerView!!.layoutManager != null) {
            lastPos = (uploadRecyclerView!!.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() + 1
        }
        uiScope.launch {
            uploadAdapter!!.notifyItemRangeChanged(0, lastPos + 1)
        }
    }

    /**
     * Shows the file as fully transferred. When the started count equals the selection count,
     * which means this was the last file, it shows the finished text and switches back from the
     * progress view.
     */
    override fun onDownloadSuccess(file: RemoteFile) {
        uiScope.launch {
            downloadFileProgress!!.text = java.lang.String.format(
                resources.getString(R.string.download_progress_short), formattedFileSize(file.length), formattedFileSize(file
                    .length)
            )
            // The progress bar works on a 0 to 100 scale, while `percent` values from the
            // providers are fractions from 0 to 1.
            downloadProgressBar!!.setProgress(1f * 100.0f)
        }

        if(downloadCounter == PhotoSyncApp.getRemoteSelectionCount()) {
            uiScope.launch {
                downloadStartEndStatus!!.text = resources.getString(R.string.finished_downloads)
                downloadingSwitcher?.showPrevious()
            }
        }
    }

    /**
     * Throttled by `downloadProgressInterval`. For example, with a 2,000,000 byte file at
     * `percent` 0.25, the text shows 500,000 bytes of 2,000,000 and the bar shows 25.
     */
    override fun onDownloadProgress(file: RemoteFile, percent: Double) {
        val now = Date().time
        if (now - lastDownloadProgressTime > downloadProgressInterval) {
            lastDownloadProgressTime = now
            uiScope.launch {
                downloadFileProgress!!.text = java.lang.String.format(
                    resources.getString(R.string.download_progress_short), formattedFileSize((file.length * percent).toLong()),
                    formattedFileSize(file.length)
                )
                downloadProgressBar!!.setProgress(percent.toFloat() * 100.0f)
            }
        }
    }

    /**
     * Any download error stops both sides, shows the message in an alert dialog of type 2, and
     * closes the session.
     */
    override fun onDownloadError(file: RemoteFile, error: Exception) {
        cancel()
        val bundle = Bundle()
        bundle.putString("ttitle", resourceTranslation(R.string.error))
        bundle.putString("tmessage", error.localizedMessage)
        bundle.putString("tpositive", resourceTranslation(R.string.cancel))
        bundle.putInt("dialogtype", 2)
        startAlertDialogFor(this, emptyResultContract, bundle)
        finishCrossTransfer()
    }

    /**
     * Unregistering can fail when the receiver is not registered. That failure is logged instead
     * of crashing the teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            ReceiverManager.unregisterReceiver(closeActivityReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": ")
                )
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG)
                .error(
                    PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": ")
                )
        }
    }

    override fun onStartTransfer() {

    }

    override fun onStopTransfer() {

    }

    /**
     * Uploads always take `uploadFiles[0]`, so the finished file is the head of the queue. That is
     * why row 0 is refreshed and then the file is removed.
     */
    override fun handleFileUploadSuccess(file: MediaFile) {
        uploadCounter++

        if(file.crossTransferSource != null) {
            uploadedFiles.add(file.crossTransferSource!!)
        }

        file.currentUploadProgress = 1.0
        uiScope.launch {
            uploadAdapter?.notifyItemChanged(0)
        }
        uploadFiles.remove(file)
        // Resumes downloading once the queue has drained to `DOWNLOAD_BUFFER` or fewer files, but
        // only if no download is already running and the transfer has not been cancelled.
        if(downloader != null && uploadFiles.size <= DOWNLOAD_BUFFER && !downloader!!.isDownloading() && !isCanceled) {
            downloader!!.downloadRemoteFile()
        }
        defaultScope.launch {
            val provider = uploader
            // Starts the next queued upload off the main thread when the provider is idle. The
            // counter shows the file about to start, so after 2 completed uploads it reads 3 of n.
            if(uploadFiles.size > 0 && provider != null && !provider.isUploading && !isCanceled) {
                uiScope.launch {
                    uploadProgressFilecount!!.text = String.format(
                        resources.getString(R.string.n_of_m), uploadCounter + 1, PhotoSyncApp.getRemoteSelectionCount()
                    )
                }
                provider.transferObjectToTarget(uploadFiles[0])
            }
        }

        updateUploader()

        // Completion is measured by uploads, not downloads. The session closes only after every
        // selected file has been uploaded.
        if(uploadCounter == PhotoSyncApp.getRemoteSelectionCount()) {
            uiScope.launch {
                uploadStartEndStatus!!.text = resources.getString(R.string.finished_uploads)
            }
            finishCrossTransfer()
        }
    }

    override fun onTransferWarning(mediaFile: MediaFile, message: String) {
    }

    /**
     * Unlike `onDownloadError`, the message is sent as a broadcast after this activity finishes,
     * so another receiver shows the error dialog.
     */
    override fun onTransferAbortion(mediaFile: MediaFile?, message: String) {
        cancel()
        finishCrossTransfer()


        val intent = Intent("com.elsavo.photosync.remoteerror-broadcast")
        intent.putExtra("ttitle", resourceTranslation(R.string.error))
        intent.putExtra("tmessage", message)
        intent.putExtra("tnegative", resourceTranslation(R.string.cancel))
        intent.putExtra("dialogtype", 2)
        PhotoSyncApp.getAppContext().sendBroadcast(intent)
    }

    override fun onUploadCounterChange(counter: Int, total: Int) {

    }

    override fun increaseSentPhotos() {
    }

    override fun increaseSentVideos() {
    }

    override fun onDeviceNameChange(device: String) {

    }

    override fun onShowTimerWithMessage(message: String, seconds: Int) {

    }

    override fun onUpdateTimer(seconds: Int) {

    }

    override fun onHideTimer() {

    }

    override fun onShowAdditionalInformation(message: String) {

    }

    override fun onHideAdditionalInformation() {

    }

    /**
     * Lets the providers poll whether the user or an error has stopped the transfer.
     */
    override fun isCanceled(): Boolean {
        return isCanceled
    }

    override fun onThumbnailChange(file: MediaFile) {

    }

    override fun setCallDelayed(handler: Handler, value: Runnable) {

    }

    companion object {
        val TAG: String = "HUDCrossTransfer"
        const val ACTIVITY_ID: Int = 24623
        const val BROADCAST_CLOSE = "hudcrosstransfer-close-broadcast"
        /**
         * Upload queue length at or below which new downloads are requested. For example, with 7
         * files queued no download is requested, and after one upload finishes the queue holds 6
         * and downloads resume.
         */
        const val DOWNLOAD_BUFFER: Int = 6
    }

    /**
     * Entry point for each downloaded file. It is appended to the queue, which is then updated on
     * the UI.
     */
    override fun onUploadFileAdded(file: MediaFile) {

        uploadFiles.add(file)

        defaultScope.launch {
            val provider = uploader
            // Starts the head of the queue when the provider is idle. If an upload is already
            // running, the new file waits until `handleFileUploadSuccess` picks it up.
            if(provider != null && !provider.isUploading && !isCanceled) {
                uiScope.launch {
                    uploadProgressFilecount!!.text = String.format(
                        resources.getString(R.string.n_of_m), uploadCounter + 1, PhotoSyncApp.getRemoteSelectionCount()
                    )
                }
                provider.transferObjectToTarget(uploadFiles[0])
            }

            // Keep downloading while the upload queue stays within the buffer
            if(uploadFiles.size <= DOWNLOAD_BUFFER && !isCanceled) {
                downloader?.downloadRemoteFile()
            }
        }
        updateUploader()
    }

    override fun onStartTransferFile(file: MediaFile) {

    }

    /**
     * Throttled like download progress. The row position is looked up before the redraw is posted,
     * and the fraction is stored on the file for the adapter to draw.
     */
    override fun onUploadProgress(file: MediaFile, percent: Double) {
        val now = Date().time
        if (now - lastUploadProgressTime > uploadProgressInterval) {
            lastUploadProgressTime = now

            val adapterPos = uploadFiles.indexOf(file)
            file.currentUploadProgress = percent
            uiScope.launch {
                uploadAdapter?.notifyItemChanged(adapterPos)
            }
        }
    }

}
