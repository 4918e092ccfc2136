/*
 * Shows a progress window for an incoming file transfer and keeps it up to date from broadcasts.
 * onCreate binds the views and registers two receivers. It then reads the starting
 * TransferSettings from the launching intent to fill in the device name, file count and thumbnail,
 * and announces that the transfer is prepared. MyReceiver handles progress, file-change and stop
 * broadcasts on defaultScope and calls the setters. Each setter stores its value and posts the
 * text or bar change to uiScope. onDestroy unregisters both receivers and asks for a media store
 * update.
 */
package com.elsavo.photosync.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.android.Foreground
import com.elsavo.photosync.NotificationHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.services.RemoteFileHelper
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.function.Consumer
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

@Suppress("LeakingThisInConstructor")
class HUDDownloading : HUDActivity() {

    var thumbnail: ImageView? = null
    private var transferProgressTitle: AppCompatTextView? = null
    private var transferDownloadTitle: AppCompatTextView? = null
    private var transferDownloadNOfM: AppCompatTextView? = null
    private var transferFile: AppCompatTextView? = null
    private var transferFilePercent: AppCompatTextView? = null
    private var transferDownloadingFromService: AppCompatTextView? = null
    private var transferProgressBar: RoundCornerProgressBar? = null
    private var cancelButton: AppCompatButton? = null
    private var buttonPanel: LinearLayoutCompat? = null

    /**
     * Device name from the latest settings; setReceiver's coroutine reads it when it runs, so a
     * newer call made before the launch executes shows the newer name.
     */
    private var receivingService: String? = null
    lateinit var backgroundView: CardView

    lateinit var parentPanel: LinearLayoutCompat
    lateinit var qualityLayout: LinearLayoutCompat
    /**
     * These three hold the last values passed to the setters, and the queued UI coroutines read
     * them at run time rather than capturing them.
     */
    private var _fileNumber: Int = 0
    private var _fileTotal: Int = 0
    private var filePercent: Double = 0.0

    /**
     * Close activity receiver
     */
    private val _closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()
    /**
     * Inner class so it can call finish() on this activity; any broadcast matching BROADCAST_CLOSE
     * closes the window.
     */
    private inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }
    /**
     * Invoked by the window manager whenever cross-window blur is switched; it only acts when
     * enabled is true, swapping in the blurred drawable and dropping elevation and margins so the
     * blur fills the card edge to edge.
     */
    private val mCrossWindowBlurEnabledListener = Consumer { enabled: Boolean ->
        if (enabled) {
            val drawable: Drawable? =
                    ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_blurred_light, R.drawable.hud_background_blurred_dark), null)
            backgroundView.background = drawable
            backgroundView.cardElevation = 0.0f
            // The cast assumes the card sits in a parent whose layout params carry margins; any
            // other params type throws ClassCastException here.
            val layoutParams = backgroundView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            backgroundView.layoutParams = layoutParams
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the window and every view inflated later
        // pick it up.
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)

        // setup receiver for download progress messages
        val refreshFilter = IntentFilter("com.elsavo.photosync.downloading-broadcast")
        // Registered on every creation and paired with the unregister in onDestroy.
        ReceiverManager.registerReceiver(_refreshReceiver, refreshFilter)

        // Touches outside the window do not dismiss it, so it closes only through cancel, a stop
        // state or the close broadcast.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.hud_downloading)
        // Window background blur and the blur-enabled listener exist only from Android 12 (API
        // level 31).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setBackgroundBlurRadius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius))
            // The blur listener is tied to the decor view's attachment, so the window manager
            // holds it only while the window is attached.
            window.decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    windowManager.addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }

                override fun onViewDetachedFromWindow(view: View) {
                    windowManager.removeCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }
            })
        }

        val closeActivityFilter = IntentFilter(BROADCAST_CLOSE)

        // Close activity receiver
        if(!ReceiverManager.isReceiverRegistered(_closeActivityReceiver)) {
            ReceiverManager.registerReceiver(_closeActivityReceiver, closeActivityFilter)
        }

        // Bind views
        backgroundView = findViewById(R.id.background)

        // The plain themed background is set first; the blur listener may replace it once blur is
        // reported as enabled.
        val drawable: Drawable? =
            ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_light, R.drawable.hud_background_dark), null)
        backgroundView.background = drawable
        parentPanel = findViewById(R.id.parentPanel)

        thumbnail = findViewById(R.id.thumbnail)
        // The thumbnail border drawable follows the dark or light theme.
        if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
            thumbnail!!.setBackgroundResource(R.drawable.media_border_sent_dark)
        } else {
            thumbnail!!.setBackgroundResource(R.drawable.media_border_sent_light)
        }
        qualityLayout = findViewById(R.id.layout_quality)
        transferProgressTitle = findViewById(R.id.transfer_progress_title)
        transferDownloadTitle = findViewById(R.id.transfer_send)
        transferDownloadNOfM = findViewById(R.id.transfer_send_n_of_m)
        transferFile = findViewById(R.id.transfer_file)
        transferFilePercent = findViewById(R.id.transfer_file_percent)
        transferDownloadingFromService = findViewById(R.id.transfer_sending_to_device)
        transferProgressBar = findViewById(R.id.transfer_progressbar)
        cancelButton = findViewById(R.id.btn_cancel)
        buttonPanel = findViewById(R.id.buttonPanel)

        transferProgressTitle?.setText(R.string.transfer_progress)

        // Cancel tells the download side through the canceldownload broadcast and closes at once,
        // without waiting for a stop state.
        cancelButton?.apply {
            setText(R.string.cancel)
            setTextColor(PhotoSyncApp.buttonColorStateList())
            setOnClickListener {
                val i = Intent("com.elsavo.photosync.canceldownload-broadcast")
                PhotoSyncApp.appContext.sendBroadcast(i)
                finish()
            }
        }

        var remoteFileImageService: PhotoSyncService? = null
        val extras = intent.extras
        if (extras != null)
        {
            // A missing key yields null and leaves the defaults, while a value of another type
            // throws on the cast; the fields read are device, activeTransfer, filecount,
            // fileIdentifier and sourceService.
            val settings: TransferSettings? = extras.getSerializable("settings") as (TransferSettings?) ?: null
            if (settings != null) {
                this.setReceiver(settings.device)
                this.setFileNumberAndTotal(settings.activeTransfer, settings.filecount)
                this.setThumbnail(settings)
                val imageService: String? = settings.sourceService
                // The source service is resolved only when a name is present, and it decides below
                // whether the quality panel is shown.
                remoteFileImageService = imageService?.let { AppPreferences.serviceWithName(it) }
            }
        }

        // show the quality panel when pro restrictions apply to the source service
        if(remoteFileImageService != null && PhotoSyncPrefs.forceProRestrictions(remoteFileImageService!!))
        {
            qualityLayout.visibility = View.VISIBLE
        }

        // notify that the transfer has been prepared
        val i = Intent("com.elsavo.photosync.preparing-broadcast")
        // Components listening on the preparing broadcast learn that the progress window is set
        // up.
        i.putExtra("transfer-state", "transfer-state-prepared")
        PhotoSyncApp.appContext.sendBroadcast(i)

        // zoom transition between screens
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Unregister failures such as IllegalArgumentException or NullPointerException are logged
     * rather than thrown, so the media store request below still runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            ReceiverManager.unregisterReceiver(_closeActivityReceiver)
            ReceiverManager.unregisterReceiver(_refreshReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(HUDAlertDialog.TAG)
                .error(PhotoSyncApp.getLogInfo().toString() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "))
        } catch (e: NullPointerException) {
            Logger.getLogger(HUDAlertDialog.TAG)
                .error(PhotoSyncApp.getLogInfo().toString() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "))
        }

        // request a media store update now that the transfer has ended
        PhotoSyncPrefs.needsMediaStoreUpdate()
    }

    /**
     * The device name is substituted into the receiving_from string on the UI scope.
     */
    fun setReceiver(receiver: String?) {
        receivingService = receiver
        uiScope.launch {
            transferDownloadingFromService!!.text = String.format(resources.getString(R.string.receiving_from), receivingService)
        }
    }

    /**
     * The format gives one decimal and a percent sign, so 42.345 shows as "42.3 %", with the
     * decimal separator taken from the default locale.
     */
    fun setFilePercent(d: Double) {
        filePercent = d
        uiScope.launch {
            transferFilePercent!!.text = String.format("%1$.1f %%", filePercent)
        }
    }

    fun setProgress(d: Double, settings: TransferSettings?) {
        if (settings == null) return
        // Each file gets an equal share of 100 and activeTransfer counts from 1. For example, with
        // 4 files, file 2 at 50 percent gives 50/4 + 1*100/4 = 12.5 + 25 = 37.5.
        val detailedProgress = (d / (settings.filecount * 1.0)) + (settings.activeTransfer - 1) * 1.0 * 100.0 / (settings.filecount * 1.0)
        val progress = detailedProgress
        uiScope.launch {
            transferProgressBar?.progress = progress.toFloat()
        }
    }

    /**
     * Glide loads only from its cache here, so an image not already cached leaves the placeholder.
     * The request is sized to 500 pixels and center-cropped.
     */
    fun setThumbnail(settings: TransferSettings) {
        uiScope.launch {
            val identifier = settings.fileIdentifier
            if (identifier != null) {
                val remoteFile = RemoteFileHelper.remoteFileWithId(identifier)
                if (remoteFile != null) {
                    thumbnail?.let {
                        GlideApp.with(PhotoSyncApp.appContext)
                            .asBitmap()
                            .load(remoteFile)
                            .onlyRetrieveFromCache(true)
                            .placeholder(remoteFile.getRemoteFilePlaceholderDrawable(false, true))
                            .override(500)
                            .centerCrop()
                            .into(it)
                    }
                }
            }
        }
    }

    /**
     * A total of zero blanks both the "n of m" text and the percent text. Otherwise n_of_m is
     * filled with, for example, 2 and 5.
     */
    fun setFileNumberAndTotal(n: Int, total: Int) {
        _fileNumber = n
        _fileTotal = total
        uiScope.launch {
            if (_fileTotal == 0) {
                transferDownloadNOfM!!.text = ""
                transferFilePercent!!.text = ""
            } else {
                transferDownloadNOfM!!.text = String.format(resources.getString(R.string.n_of_m), _fileNumber, _fileTotal)
            }
        }
    }

    inner class MyReceiver : BroadcastReceiver() {
        /**
         * The broadcast is handled on defaultScope, and every view change goes through the
         * setters, which hop to uiScope.
         */
        override fun onReceive(context: Context, intent: Intent) {
            defaultScope.launch {
                val extras = intent.extras
                when (extras?.getString("transfer-state")) {
                    "transfer-state-progress" -> {
                        val settings = extras!!.getSerializable("settings") as (TransferSettings?) ?: null
                        val filecurrent = extras.getLong("transfer-file-current")
                        val filetotal = extras.getLong("transfer-file-total")
                        // A zero total skips the percent update, which avoids division by zero.
                        // For example, 512 of 2048 bytes gives 25.0.
                        if (filetotal > 0) {
                            val filePercent = filecurrent * 1.0 / (filetotal * 1.0) * 100
                            setFilePercent(filePercent)
                            setProgress(filePercent, settings)
                        }
                        if (settings != null) {
                            setReceiver(settings.device)
                            setFileNumberAndTotal(settings.activeTransfer, settings.filecount)
                        }
                    }
                    "transfer-state-stop" -> {
                        // A receive notification is posted only when the app is not in the
                        // foreground, since otherwise the user is already watching.
                        if(!Foreground.isForeground()) {
                            NotificationHelper.sendReceiveNotification(extras!!.getSerializable("settings") as TransferSettings?)
                        }
                        // The app-wide downloading flag is cleared before the window closes.
                        PhotoSyncApp.setDownloading(false)
                        finish()
                    }
                    "transfer-state-filechange" -> {
                        // On a new file the bar moves to the start of that file's share, the count
                        // and thumbnail are refreshed, and the percent text keeps its old value
                        // until the next progress broadcast.
                        val settings = extras!!.getSerializable("settings") as (TransferSettings?) ?: null
                        if (settings != null) {
                            setProgress(0.0, settings)
                            setFileNumberAndTotal(settings.activeTransfer, settings.filecount)
                            setThumbnail(settings)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }
    /**
     * Although declared after MyReceiver, this property is initialized during construction, before
     * onCreate registers it.
     */
    private val _refreshReceiver: BroadcastReceiver = MyReceiver()

    /**
     * Every close path goes through here, so cancel, stop and the close broadcast all play the
     * same zoom animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    companion object {

        private val TAG = HUDDownloading::class.java.name

        const val ACTIVITY_ID = 24629

        /**
         * Action string that CloseActivityReceiver listens for; sending it closes this window.
         */
        const val BROADCAST_CLOSE = "huddownloading-close-broadcast"
    }
}
