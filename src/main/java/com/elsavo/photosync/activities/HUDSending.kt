/*
 * Shows a dialog-style progress screen for an outgoing photo transfer and receives the send
 * pipeline's callbacks as its SendListener. onCreate reads the launch extras and resolves the
 * target service, either from the stored autotransfer target id or from the service title. It then
 * attaches to an existing send manager (restored or auto-woken transfer) or creates a new
 * SendManager with this activity as the listener. Callbacks then drive three panel states:
 * waiting, wake-on-LAN countdown and transfer, and they post every view change through uiScope.
 * Debug mode fills in fixed sample values and starts no transfer; the screen closes through
 * finishSendHUD, a close broadcast or an abort.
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
import android.view.View.OnAttachStateChangeListener
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.NotificationHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.sending.SendManager
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Locale
import java.util.function.Consumer
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class HUDSending : HUDActivity(), SendListener {
    /**
     * Title from the "service" extra; looked up with serviceWithTitle when not woken by
     * autotransfer, and lowercased to choose sample text in debug mode.
     */
    private var serviceParameter: String? = null
    /**
     * Int extra; only the value 1 becomes true when handed to SendManager, so 0, 2 or a missing
     * extra all mean false.
     */
    private var quickTransferParameter = 0
    private var autoTransferParameter = 0
    /**
     * When true, the target service comes from the stored autotransfer, the manager is reused
     * instead of created, and cancelling also clears queued autotransfer entries.
     */
    private var wakefromautotransfer = false
    private var transferLayout: LinearLayoutCompat? = null
    private var wolPanel: LinearLayoutCompat? = null
    private var wolMessage: AppCompatTextView? = null
     var wolCountdown: AppCompatTextView? = null
    /**
     * Supplied through setCallDelayed; the wake-on-LAN cancel button clears everything pending on
     * it and then runs callDelayed at once.
     */
    private var delayedHandler: Handler? = null
    private var callDelayed: Runnable? = null
    /**
     * Kept so the wake-on-LAN cancel button can stop the countdown that onShowTimerWithMessage
     * started.
     */
    private var countDownTimer: CountDownTimer? = null
    private var layoutQuality: LinearLayoutCompat? = null
    private var transferProgressBar: RoundCornerProgressBar? = null
    private var transferFilePercent: AppCompatTextView? = null
    private var transferSendNOfM: AppCompatTextView? = null
    private var transferSendTitle: AppCompatTextView? = null
    private var transferSendingToDevice: AppCompatTextView? = null
    private var transferFile: AppCompatTextView? = null
    private var thumbnail: ImageView? = null
    private var transferProgressTitle: AppCompatTextView? = null
    private var waitingProgress: ProgressBar? = null
    private var contentPanel: RelativeLayout? = null
    private var cancelButton: AppCompatButton? = null
    private var cancelWoLButton: AppCompatButton? = null
    private var buttonPanel: LinearLayoutCompat? = null
    /**
     * Counters raised by increaseSentPhotos and increaseSentVideos, reset to zero in onCreate.
     */
    private var transferredPhotos = 0
    private var transferredVideos = 0
    private var extraMessage: AppCompatTextView? = null
    lateinit var parentPanel: LinearLayoutCompat
    lateinit var backgroundView: CardView
    /**
     * Registered in onCreate, because an activity result launcher has to be registered before the
     * activity reaches STARTED.
     */
    lateinit var selectBeforeTransferContract: ActivityResultLauncher<Intent>
    /**
     * Set by onUploadCounterChange; onUploadProgress combines fileNumber (1-based) and fileTotal
     * with the per-file fraction to get overall progress.
     */
    private var fileTotal = 0
    private var fileNumber = 0
    private var filePercent = 0.0
    private var receivingDevice: String? = null
    /**
     * Set by either cancel button before the provider is cancelled; onTransferAbortion reads it to
     * skip the error broadcast for a transfer the user stopped.
     */
    private var canceled = false
    /**
     * From the "restoreBackgroundTransfer" extra; when true the screen attaches to a transfer
     * already running instead of starting one.
     */
    private var restoreBackgroundTransfer = false

    private val _closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()
    /**
     * Finishes the hidden action menu before this screen and clears the shared reference, so the
     * menu is not left open behind a closed HUD.
     */
    protected fun finishSendHUD() {
        PhotoSyncApp.hiddenActionMenu?.finish()
        PhotoSyncApp.hiddenActionMenu = null
        finish()
    }

    override fun isCanceled(): Boolean {
        return canceled
    }

    /**
     * The theme has to be applied before super.onCreate and setContentView so the inflated views
     * pick it up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Reset on every creation so a new screen never starts out reporting itself as cancelled.
        canceled = false
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)
        Logger.getLogger(TAG)
            .debug(PhotoSyncApp.logInfo + "Start send HUD")
        // Touching outside the dialog-style window does not close it; only the cancel buttons or
        // transfer callbacks end the screen.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.hud_sending)
        // Keeps the display on while the transfer runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // only on Android 12 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setBackgroundBlurRadius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius))
            // Ties the cross-window blur listener to the decor view's attachment, so the window
            // manager only calls it while the window exists.
            window.decorView.addOnAttachStateChangeListener(object :
                OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    windowManager.addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }

                override fun onViewDetachedFromWindow(view: View) {
                    windowManager.removeCrossWindowBlurEnabledListener(
                        mCrossWindowBlurEnabledListener
                    )
                }
            })
        }
        val closeFilterActivity = IntentFilter(BROADCAST_CLOSE)
        // The registration check keeps a recreated activity from registering the same receiver
        // twice.
        if (!ReceiverManager.isReceiverRegistered(_closeActivityReceiver)) {
            ReceiverManager.registerReceiver(_closeActivityReceiver, closeFilterActivity)
        }
        backgroundView = findViewById(R.id.background)
        backgroundView.background =
            ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.hud_background_light,
                    R.drawable.hud_background_dark
                ),
                null
            )
        parentPanel = findViewById(R.id.parentPanel)
        thumbnail = findViewById(R.id.thumbnail)
        transferProgressTitle = findViewById(R.id.transfer_progress_title)
        transferSendTitle = findViewById(R.id.transfer_send)
        transferSendNOfM = findViewById(R.id.transfer_send_n_of_m)
        transferFile = findViewById(R.id.transfer_file)
        extraMessage = findViewById(R.id.extra_message)
        transferLayout = findViewById(R.id.layout_files)
        wolMessage = findViewById(R.id.wol_message)
        wolCountdown = findViewById(R.id.wol_countdown)
        transferFilePercent = findViewById(R.id.transfer_file_percent)
        transferSendingToDevice =
            findViewById(R.id.transfer_sending_to_device)
        transferProgressBar = findViewById(R.id.transfer_progressbar)
        cancelButton = findViewById(R.id.btn_cancel)
        cancelWoLButton = findViewById(R.id.btn_cancel_wol)
        buttonPanel = findViewById(R.id.buttonPanel)
        layoutQuality = findViewById(R.id.layout_quality)
        wolPanel = findViewById(R.id.wolpanel)
        contentPanel = findViewById(R.id.transfer_data)
        waitingProgress = findViewById(R.id.waiting_progressbar)
        // Counters start from zero for each new screen, including recreations.
        transferredPhotos = 0
        transferredVideos = 0
        val i = intent
        if (i != null) {
            restoreBackgroundTransfer =
                i.getBooleanExtra("restoreBackgroundTransfer", false)
            wakefromautotransfer = i.getBooleanExtra("wakefromautotransfer", false)
            quickTransferParameter = i.getIntExtra("quicktransfer", 0)
            autoTransferParameter = i.getIntExtra("autotransfer", 0)
            serviceParameter = i.getStringExtra("service")
        }
        // A cancelled result stops the transfer with the no-target-folder message; any other
        // result code lets the provider complete its start.
        selectBeforeTransferContract = this.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_CANCELED) {
                PhotoSyncApp.sendProvider?.stopTransfer(
                    null, R.string.no_target_folder.resourceTranslation()
                )
            } else {
                PhotoSyncApp.sendProvider?.finishStart()
            }
        }
        // Debug mode shows fixed sample values: a bar at 68, a per-file label of "12.5 %" and "4
        // of 6" from the n_of_m format, then returns before any service lookup, so no SendManager
        // is created.
        if (PhotoSyncPrefs.debugMode == 1) {
            if (transferProgressTitle != null) transferProgressTitle!!.setText(R.string.transfer_progress)
            if (transferSendTitle != null) transferSendTitle!!.visibility = View.VISIBLE
            if (transferSendNOfM != null) transferSendNOfM!!.visibility = View.VISIBLE
            if (transferFile != null) transferFile!!.visibility = View.VISIBLE
            if (transferFilePercent != null) transferFilePercent!!.visibility = View.VISIBLE
            if (thumbnail != null) thumbnail!!.visibility = View.VISIBLE
            if (cancelButton != null) cancelButton!!.setText(R.string.cancel)
            if (cancelButton != null) cancelButton!!.setTextColor(PhotoSyncApp.buttonColorStateList())
            if (cancelButton != null) cancelButton!!.setOnClickListener { view ->
                canceled = true
                PhotoSyncApp.sendProvider?.cancel()
                if (wakefromautotransfer) {
                    AppPreferences.deleteQueuedAutotransferEntries()
                }
                finishSendHUD()
            }
            if (transferProgressBar != null) transferProgressBar!!.setProgress(68f)
            if (transferFilePercent != null) transferFilePercent!!.text =
                java.lang.String.format("%1\$.1f %%", 12.5)
            if (transferSendNOfM != null) transferSendNOfM!!.text = java.lang.String.format(
                resources.getString(R.string.n_of_m),
                4,
                6
            )
            if (serviceParameter != null) {
                // Lowercasing with Locale.ROOT makes the match independent of case and device
                // locale; any other value leaves the device line unset.
                when (serviceParameter!!.lowercase(Locale.ROOT)) {
                    "ios" -> {
                        if (transferSendingToDevice != null) transferSendingToDevice!!.text =
                            java.lang.String.format(
                                resources.getString(R.string.sending_to),
                                "Jordan's Galaxy S22 Ultra"
                            )
                    }
                    "computer" -> {
                        if (transferSendingToDevice != null) transferSendingToDevice!!.text =
                            java.lang.String.format(
                                resources.getString(R.string.sending_to),
                                "Morgan's Laptop"
                            )
                    }
                }
            }
            if (thumbnail != null) thumbnail!!.setImageResource(R.drawable.screenshot_thumbnail)
            return
        } else {
            var service: PhotoSyncService? = null
            // The autotransfer target is stored as text and parsed as a long id; a non-numeric
            // target calls finishSendHUD and leaves service null, so the service-dependent
            // branches below are skipped.
            if (wakefromautotransfer) {
                val autotransfer = AppPreferences.getAutotransfer()
                if (autotransfer != null) {
                    try {
                        service =
                            AppPreferences.serviceWithId(
                                autotransfer.target.toLong()
                            )
                    } catch (e: NumberFormatException) {
                        finishSendHUD()
                    }
                }
            } else {
                service = AppPreferences.serviceWithTitle(serviceParameter)
            }
            if (service != null) {
                Logger.getLogger(TAG)
                    .debug(PhotoSyncApp.logInfo + "Send service is " + service.title)
                // For a service that is not a web service, the spinner with the
                // searching-for-devices title is shown until a callback moves the screen to
                // another state.
                if (!service.isWebService) {
                    uiScope.launch {
                        showWaiting()
                    }
                }
            } else {
                Logger.getLogger(TAG)
                    .debug(PhotoSyncApp.logInfo + "Send service was not determined")
            }
            // Progress details stay hidden until a transfer starts; INVISIBLE keeps their space so
            // the layout does not jump when onStartTransfer reveals them.
            if (transferSendTitle != null) transferSendTitle!!.visibility = View.INVISIBLE
            if (transferSendNOfM != null) transferSendNOfM!!.visibility = View.INVISIBLE
            if (transferFile != null) transferFile!!.visibility = View.INVISIBLE
            if (transferFilePercent != null) transferFilePercent!!.visibility = View.INVISIBLE
            if (thumbnail != null) thumbnail!!.visibility = View.INVISIBLE
            // The quality row is only shown when forceProRestrictions reports true for the chosen
            // service.
            if (service != null && PhotoSyncPrefs.forceProRestrictions(service)) {
                if (layoutQuality != null) layoutQuality!!.visibility = View.VISIBLE
            }
            if (cancelButton != null) cancelButton!!.setText(R.string.cancel)
            if (cancelButton != null) cancelButton!!.setTextColor(PhotoSyncApp.buttonColorStateList())
            // Setting canceled before calling cancel means a later onTransferAbortion, even in the
            // foreground, shows no error broadcast. Woken autotransfers also drop their queued
            // entries and stop auto transfer.
            if (cancelButton != null) cancelButton!!.setOnClickListener { view ->
                canceled = true
                PhotoSyncApp.sendProvider?.cancel()
                if (wakefromautotransfer) {
                    AppPreferences.deleteQueuedAutotransferEntries()
                    AutotransferManager.stopAutoTransfer()
                }
                finishSendHUD()
            }
            if (cancelWoLButton != null) cancelWoLButton!!.setText(R.string.cancel)
            if (cancelWoLButton != null) cancelWoLButton!!.setTextColor(PhotoSyncApp.buttonColorStateList())
            // Drops every pending callback and message on the stored handler and stops the
            // countdown, returns to the waiting state, then posts callDelayed right away instead
            // of after the delay.
            if (cancelWoLButton != null) cancelWoLButton!!.setOnClickListener { view ->
                if (delayedHandler != null) delayedHandler!!.removeCallbacksAndMessages(null)
                if (countDownTimer != null) countDownTimer!!.cancel()
                countDownTimer = null
                uiScope.launch {
                    showWaiting()
                }
                if (callDelayed != null) Handler().post(callDelayed!!)
            }
            // Three paths: restore attaches to the running manager, a normal launch creates a new
            // SendManager, and a wake from autotransfer attaches and reveals the progress fields
            // directly.
            if (service != null) {
                if (restoreBackgroundTransfer) {
                    // Attaching as a listener makes the running transfer's callbacks update this
                    // new screen.
                    PhotoSyncApp.sendManager?.addListener(this)
                    uiScope.launch {
                        if (transferSendTitle != null) transferSendTitle!!.setText(R.string.total_colon)
                        if (transferSendTitle != null) transferSendTitle!!.visibility = View.VISIBLE
                        if (transferSendNOfM != null) transferSendNOfM!!.visibility = View.VISIBLE
                        if (transferFile != null) transferFile!!.visibility = View.VISIBLE
                        if (transferFilePercent != null) transferFilePercent!!.visibility = View.VISIBLE
                        if (thumbnail != null) thumbnail!!.visibility = View.VISIBLE
                    }
                    // A NullPointerException while building the destination text falls back to the
                    // plain "sending" string.
                    try {
                        if (PhotoSyncApp.sendProvider != null) transferSendingToDevice?.text =
                            java.lang.String.format(
                                resources.getString(R.string.sending_to),
                                PhotoSyncApp.sendProvider!!.destinationServiceConfiguration?.configurationIdentifier
                            )
                    } catch (ex: NullPointerException) {
                        transferSendingToDevice?.text = resources.getString(R.string.sending)
                    }
                } else if (!wakefromautotransfer) {
                    // The 0/1 int flags become booleans here, and this activity is passed for both
                    // of the last two parameters.
                    PhotoSyncApp.initSendManager(
                        SendManager(
                            service,
                            autoTransferParameter == 1,
                            quickTransferParameter == 1,
                            this,
                            this
                        )
                    )
                } else {
                    PhotoSyncApp.sendManager?.addListener(this)
                    // Called directly because the transfer is already under way, so the manager
                    // will not signal its start again to this listener; it also clears earlier
                    // transfer errors.
                    onStartTransfer()
                    try {
                        if (PhotoSyncApp.sendProvider != null) transferSendingToDevice?.text =
                            java.lang.String.format(
                                resources.getString(R.string.sending_to),
                                PhotoSyncApp.sendProvider!!.destinationServiceConfiguration?.configurationIdentifier
                            )
                    } catch (ex: NullPointerException) {
                        transferSendingToDevice?.text = resources.getString(R.string.sending)
                    }
                }
            }
        }
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    /**
     * Stored only; the handler and runnable are used when the wake-on-LAN cancel button is
     * pressed.
     */
    override fun setCallDelayed(delayedHandler: Handler, callDelayed: Runnable) {
        this.delayedHandler = delayedHandler
        this.callDelayed = callDelayed
    }

    /**
     * showWoL, showWaiting and showTransfer are mutually exclusive: each makes one panel visible
     * and sets the other two GONE. Both WoL and waiting use the searching title.
     */
    fun showWoL() {
        if (wolPanel != null) wolPanel!!.visibility = View.VISIBLE
        if (waitingProgress != null) waitingProgress!!.visibility = View.GONE
        if (contentPanel != null) contentPanel!!.visibility = View.GONE
        if (transferProgressTitle != null) transferProgressTitle!!.setText(R.string.searching_for_devices_title)
    }

    fun showWaiting() {
        if (waitingProgress != null) waitingProgress!!.visibility = View.VISIBLE
        if (contentPanel != null) contentPanel!!.visibility = View.GONE
        if (wolPanel != null) wolPanel!!.visibility = View.GONE
        if (transferProgressTitle != null) transferProgressTitle!!.setText(R.string.searching_for_devices_title)
    }

    fun showTransfer() {
        if (waitingProgress != null) waitingProgress!!.visibility = View.GONE
        if (contentPanel != null) contentPanel!!.visibility = View.VISIBLE
        if (wolPanel != null) wolPanel!!.visibility = View.GONE
        if (transferProgressTitle != null) transferProgressTitle!!.setText(R.string.transfer_progress)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Together with onStart, PhotoSyncApp.receiving is true only between start and stop, that is
     * while this screen is visible.
     */
    override fun onStop() {
        PhotoSyncApp.receiving = false
        super.onStop()
    }

    override fun onStart() {
        PhotoSyncApp.receiving = true
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Gives the provider a chance to react each time the screen returns to the foreground.
        PhotoSyncApp.sendProvider?.onResumeHandler()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Runs for every file, so the transfer panel is shown again even if a wake-on-LAN or waiting
     * state came up between files.
     */
    override fun onStartTransferFile(mediaFile: MediaFile) {
        uiScope.launch {
            showTransfer()
        }
    }

    /**
     * percent is this file's fraction from 0 to 1. Overall = (percent / total + (number − 1) /
     * total) × 100: with file 2 of 4 at 0.5, (0.125 + 0.25) × 100 = 37.5 on the bar, while the
     * label shows "50.0 %" for the file.
     */
    override fun onUploadProgress(mediaFile: MediaFile, percent: Double) {
        filePercent =
            (percent / (fileTotal * 1.0) + (((fileNumber - 1) * 1.0) / (fileTotal * 1.0))) * 100
        uiScope.launch {
            if (transferProgressBar != null) transferProgressBar!!.progress = filePercent.toFloat()
            if (transferFilePercent != null) transferFilePercent!!.text =
                java.lang.String.format("%1\$.1f %%", percent * 100)
        }
    }

    /**
     * Needs to arrive before onUploadProgress for each file, since the progress formula uses the
     * fileNumber and fileTotal stored here.
     */
    override fun onUploadCounterChange(count: Int, total: Int) {
        fileNumber = count
        fileTotal = total
        uiScope.launch {
            if (transferSendTitle != null) transferSendTitle!!.setText(R.string.total_colon)
            // A total of zero blanks both labels. Otherwise the label shows "n of m" and the
            // per-file percent resets to "0.0 %" for the new file.
            if (fileTotal == 0) {
                if (transferSendNOfM != null) transferSendNOfM!!.text = ""
                if (transferFilePercent != null) transferFilePercent!!.text = ""
            } else {
                if (transferSendNOfM != null) transferSendNOfM!!.text = java.lang.String.format(
                    resources.getString(R.string.n_of_m),
                    fileNumber,
                    fileTotal
                )
                if (transferFilePercent != null) transferFilePercent!!.text =
                    java.lang.String.format("%1\$.1f %%", 0f)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the listener stops the manager from calling into a destroyed activity; the
        // transfer itself keeps running.
        PhotoSyncApp.sendManager?.removeListener(this)
        // IllegalArgumentException and NullPointerException from unregistering are logged under
        // HUDAlertDialog's tag and not rethrown, so destruction always completes.
        try {
            ReceiverManager.unregisterReceiver(_closeActivityReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(HUDAlertDialog.TAG)
                .error(
                    PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(
                        e,
                        ": "
                    )
                )
        } catch (e: NullPointerException) {
            Logger.getLogger(HUDAlertDialog.TAG)
                .error(
                    PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(
                        e,
                        ": "
                    )
                )
        }
    }

    /**
     * Stores the name and shows it through the sending_to format string on the UI scope.
     */
    override fun onDeviceNameChange(name: String) {
        receivingDevice = name
        uiScope.launch {
            if (transferSendingToDevice != null) transferSendingToDevice!!.text =
                java.lang.String.format(
                    resources.getString(R.string.sending_to),
                    receivingDevice
                )
        }
    }

    override fun onStartTransfer() {
        // Clearing errors first means the list checked in onStopTransfer only holds warnings from
        // this transfer.
        PhotoSyncApp.clearTransferErrors()
        uiScope.launch {
            if (transferSendTitle != null) transferSendTitle!!.setText(R.string.total_colon)
            if (transferSendTitle != null) transferSendTitle!!.visibility = View.VISIBLE
            if (transferSendNOfM != null) transferSendNOfM!!.visibility = View.VISIBLE
            if (transferFile != null) transferFile!!.visibility = View.VISIBLE
            if (transferFilePercent != null) transferFilePercent!!.visibility = View.VISIBLE
            if (thumbnail != null) thumbnail!!.visibility = View.VISIBLE
        }
    }

    /**
     * When warnings were collected and the app is in the foreground, another screen is asked by
     * broadcast to show them; the HUD closes in every case.
     */
    override fun onStopTransfer() {
        if (PhotoSyncApp.getTransferErrors().size > 0) {
            if (Foreground.isForeground()) {
                val broadcast = Intent("com.elsavo.photosync.showtransfererror-broadcast")
                PhotoSyncApp.appContext.sendBroadcast(broadcast)
            }
        }

        finishSendHUD()
    }

    /**
     * Shows the message and starting seconds, switches to the wake-on-LAN panel, and starts a
     * timer of seconds × 1000 ms ticking every 500 ms.
     */
    override fun onShowTimerWithMessage(message: String, seconds: Int) {
        uiScope.launch {
            if (wolMessage != null) wolMessage!!.visibility = View.VISIBLE
            if (wolMessage != null) wolMessage!!.text = message
            if (wolCountdown != null) wolCountdown!!.visibility = View.VISIBLE
            if (wolCountdown != null) wolCountdown!!.text = java.lang.String.format(
                resources.getString(R.string.wol_countdown),
                seconds
            )
            showWoL()
        }
        countDownTimer = object : CountDownTimer((seconds * 1000).toLong(), 500) {
            override fun onTick(millisUntilFinished: Long) {
                uiScope.launch {
                    // Integer division shows whole seconds left: 2600 ms remaining shows 2.
                    if (wolCountdown != null) wolCountdown!!.text = java.lang.String.format(
                        resources.getString(R.string.wol_countdown),
                        millisUntilFinished / 1000
                    )
                }
            }

            // Nothing happens when the countdown ends; the panel stays until another callback
            // changes state.
            override fun onFinish() {

            }
        }.start()
    }

    /**
     * Sets the shown seconds from the caller and makes sure the wake-on-LAN panel is visible; it
     * does not touch countDownTimer.
     */
    override fun onUpdateTimer(seconds: Int) {
        uiScope.launch {
            if (wolCountdown != null) wolCountdown!!.visibility = View.VISIBLE
            if (wolCountdown != null) wolCountdown!!.text = java.lang.String.format(
                resources.getString(R.string.wol_countdown),
                seconds
            )
            showWoL()
        }
    }

    /**
     * Goes back to the waiting spinner with the searching title.
     */
    override fun onHideTimer() {
        uiScope.launch {
            showWaiting()
        }
    }

    /**
     * INVISIBLE keeps the file area's space while the message is shown;
     * onHideAdditionalInformation restores it and removes the message with GONE.
     */
    override fun onShowAdditionalInformation(message: String) {
        uiScope.launch {
            if (transferLayout != null) transferLayout!!.visibility = View.INVISIBLE
            if (extraMessage != null) extraMessage!!.visibility = View.VISIBLE
            if (extraMessage != null) extraMessage!!.text = message
        }
    }

    override fun onHideAdditionalInformation() {
        uiScope.launch {
            if (transferLayout != null) transferLayout!!.visibility = View.VISIBLE
            if (extraMessage != null) extraMessage!!.visibility = View.GONE
            if (extraMessage != null) extraMessage!!.text = ""
        }
    }

    /**
     * Glide loads the MediaFile as a bitmap at 500 pixels with a centre crop, showing the file's
     * own placeholder until it is ready; the application context ties the request to the app
     * rather than the activity.
     */
    override fun onThumbnailChange(mf: MediaFile) {
        uiScope.launch {
            if (thumbnail != null) GlideApp.with(PhotoSyncApp.appContext)
                .asBitmap()
                .load(mf)
                .placeholder(mf.getPlaceholderDrawable(true))
                .override(500)
                .centerCrop()
                .into(thumbnail!!)
        }
    }

    override fun increaseSentVideos() {
        transferredVideos++
    }

    override fun increaseSentPhotos() {
        transferredPhotos++
    }

    override fun handleFileUploadSuccess(currentTransfer: MediaFile) {
    }

    /**
     * In the background the reason goes out as a notification and the HUD closes. In the
     * foreground, unless the user cancelled, the transfer is stopped, sending is cleared, and an
     * error dialog request with title, message and negative button text is broadcast before
     * closing. A cancelled foreground abort does nothing here.
     */
    override fun onTransferAbortion(transferFile: MediaFile?, reason: String) {
        if (!Foreground.isForeground()) {
            //as the activity is not visible anymore, notify instead of showing message
            NotificationHelper.sendSendNotification(reason)
            finishSendHUD()
        } else if (!canceled) {
            onStopTransfer()
            PhotoSyncApp.setSending(false)
            val broadcast = Intent("com.elsavo.photosync.localerror-broadcast")
            broadcast.putExtra("ttitle", R.string.error.resourceTranslation())
            broadcast.putExtra("tmessage", reason)
            broadcast.putExtra("tnegative", R.string.cancel.resourceTranslation())
            broadcast.putExtra("dialogtype", 2)
            PhotoSyncApp.appContext.sendBroadcast(broadcast)
            finishSendHUD()
        }
    }

    /**
     * The reason is stored on the file and the file is added to the shared error list that
     * onStopTransfer checks.
     */
    override fun onTransferWarning(mediaFile: MediaFile, reason: String) {
        mediaFile.message = reason
        PhotoSyncApp.getTransferErrors().add(mediaFile)
    }

    /**
     * Closes the screen on BROADCAST_CLOSE; it calls finish directly, so unlike finishSendHUD it
     * leaves PhotoSyncApp.hiddenActionMenu alone.
     */
    private inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * Every way of closing goes through here, so each one uses the zoom transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    /**
     * When blur becomes available, the card switches to the blurred background with no elevation
     * and zero margins; a false value leaves the current look unchanged.
     */
    private val mCrossWindowBlurEnabledListener =
        Consumer { enabled: Boolean ->
            if (enabled) {
                backgroundView.background =
                    ResourcesCompat.getDrawable(
                        resources,
                        PhotoSyncApp.getResourceForTheme(
                            R.drawable.hud_background_blurred_light,
                            R.drawable.hud_background_blurred_dark
                        ), null
                    )
                backgroundView.cardElevation = 0F
                val layoutParams = backgroundView.layoutParams
                (layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
                backgroundView.layoutParams = layoutParams
            }
        }

    companion object {
        const val ACTIVITY_ID = 24623
        /**
         * Action string for the close filter that onCreate registers with ReceiverManager.
         */
        const val BROADCAST_CLOSE = "hudsending-close-broadcast"
        val TAG = "HUDSending"
    }
}
