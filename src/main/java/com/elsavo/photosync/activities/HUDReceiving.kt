/*
 * Shows an incoming transfer as an overlay window with the sending device, an "n of m" file
 * counter, the current file's percentage and an overall progress bar. The first values come from
 * the TransferSettings in the launch intent. Later updates arrive as broadcasts that MyReceiver
 * sorts by their "transfer state" extra and passes to the setters, which store the value and then
 * write the views in a uiScope coroutine. A handler task checks every INTERVAL for a stale
 * lastActivity timestamp and closes the window. Both receivers are registered through
 * ReceiverManager in onCreate and unregistered in onDestroy, where the task is also stopped.
 */
package com.elsavo.photosync.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Date
import java.util.function.Consumer
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class HUDReceiving : HUDActivity() {
    lateinit var backgroundView: CardView
    lateinit var parentPanel: LinearLayoutCompat
    private var contentPanel: LinearLayoutCompat? = null
    private var transferProgressTitle: AppCompatTextView? = null
    private var transferReceiveTitle: AppCompatTextView? = null
    private var transferProgressBar: RoundCornerProgressBar? = null
    private var transferReceiveNOfM: AppCompatTextView? = null
    private var transferFile: AppCompatTextView? = null
    private var transferFilePercent: AppCompatTextView? = null
    private var transferReceivingFromDevice: AppCompatTextView? = null
    private var receivingDevice: String? = null
    private var filePercent = 0.0
    private var fileNumber = 0
    private var fileTotal = 0
    private var totalProgress = 0.0
    /**
     * Epoch milliseconds of the last reported transfer activity, compared with Date().time in
     * checkActivity; 0 means nothing was reported yet, so the timeout never fires.
     */
    var lastActivity: Long = 0

    private val mHandler = Handler()
    /**
     * Reschedules itself after each check, so one run() call starts a loop that lasts until
     * stopRepeatingTask removes the pending post.
     */
    private val mHandlerTask: Runnable = object : Runnable {
        override fun run() {
            checkActivity()

            mHandler.postDelayed(this, INTERVAL.toLong())
        }
    }

    private val closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()

    // Closes the HUD when no transfer activity was reported for one and a half intervals
    private fun checkActivity() {
        if (PhotoSyncApp.isReceiving) {
            // With INTERVAL at 10000 ms the limit is 15000 ms, so an update at t=0 that is checked
            // at t=20000 closes the window. The outer isReceiving test means a stale timestamp is
            // ignored while the app flag is false.
            if (lastActivity > 0 && Date().time - lastActivity > INTERVAL * 3 / 2) {
                stopRepeatingTask()
                // The loop is stopped before finish() so no later post runs on a finishing
                // activity.
                PhotoSyncApp.isReceiving = false
                finish()
            }
        }
    }

    private fun startRepeatingTask() {
        // Runs the first check at once rather than after one delay; each later check is posted by
        // the task itself.
        mHandlerTask.run()
    }

    private fun stopRepeatingTask() {
        mHandler.removeCallbacks(mHandlerTask)
    }

    /** Called when the activity is first created.  */
    public override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(PhotoSyncApp.getThemeStyle(3))

        super.onCreate(savedInstanceState)

        // refreshReceiver is declared further down, but property initializers run at construction,
        // which is before onCreate, so it is already set here. The registration check stops a
        // second registration of the same instance.
        val intentFilter = IntentFilter("com.elsavo.photosync.receiving-broadcast")
        if (!ReceiverManager.isReceiverRegistered(refreshReceiver)) {
            ReceiverManager.registerReceiver(refreshReceiver, intentFilter)
        }

        setFinishOnTouchOutside(false)
        setContentView(R.layout.hud_receiving)

        // Window background blur is only called on Android 12 (API 31) and newer. The blur
        // listener is added when the decor view attaches and removed when it detaches, so it is
        // never left registered after the window goes away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setBackgroundBlurRadius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius))

            window.decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    windowManager.addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    windowManager.removeCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }
            })
        }

        val intentFilter2 = IntentFilter(BROADCAST_CLOSE)
        if (!ReceiverManager.isReceiverRegistered(closeActivityReceiver)) {
            ReceiverManager.registerReceiver(closeActivityReceiver, intentFilter2)
        }

        backgroundView = findViewById(R.id.background)
        // Uses the light or dark unblurred drawable. The blur listener may later replace it with a
        // blurred one.
        backgroundView.setBackground(ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_light, R.drawable.hud_background_dark), null))
        parentPanel = findViewById(R.id.parentPanel)
        transferProgressTitle = findViewById(R.id.transfer_progress_title)
        transferReceiveTitle = findViewById(R.id.transfer_receive)
        transferReceiveNOfM = findViewById(R.id.transfer_receive_n_of_m)
        transferFile = findViewById(R.id.transfer_file)
        transferFilePercent = findViewById(R.id.transfer_file_percent)
        transferReceivingFromDevice = findViewById(R.id.transfer_receiving_from_device)
        contentPanel = findViewById(R.id.contentPanel)

        transferProgressBar = findViewById(R.id.transfer_progressbar)

        if (contentPanel != null) {
            contentPanel!!.setBackgroundResource(R.drawable.hud_background_bottom_rounded)
        }

        if (transferProgressTitle != null) {
            transferProgressTitle!!.setBackgroundResource(R.drawable.hud_title)
        }

        val intent = intent
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                // Without settings the fields keep their defaults and the timeout loop is never
                // started, so the window then closes only through a broadcast.
                @Suppress("deprecation") val settings = extras.getSerializable("settings") as TransferSettings?

                if (settings != null) {
                    this.lastActivity = settings.lastActivity
                    setReceiver(settings.device)
                    setFileNumberAndTotal(settings.activeTransfer, settings.filecount)

                    startRepeatingTask()
                }
            }
        }

        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

    /**
     * When cross-window blur is enabled, switches to the blurred drawable and removes the card's
     * elevation and margins. Nothing is put back when it is later disabled.
     */
    private val mCrossWindowBlurEnabledListener: Consumer<Boolean> = Consumer { enabled ->
        if (enabled) {
            backgroundView.setBackground(ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_blurred_light, R.drawable.hud_background_blurred_dark), null))
            backgroundView.setCardElevation(0F)
            val params: ViewGroup.MarginLayoutParams = backgroundView.getLayoutParams() as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
            backgroundView.setLayoutParams(params)
        }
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

    override fun onDestroy() {
        super.onDestroy()

        // Both unregister calls share one try, so an exception from the first skips the second.
        // Either caught exception is logged, and teardown continues.
        try {
            ReceiverManager.unregisterReceiver(closeActivityReceiver)
            ReceiverManager.unregisterReceiver(refreshReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(HUDAlertDialog.TAG).error((PhotoSyncApp.logInfo +
                    "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": ")))
        } catch (e: NullPointerException) {
            Logger.getLogger(HUDAlertDialog.TAG).error((PhotoSyncApp.logInfo +
                    "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": ")))
        }

        // Stops the timeout loop so the handler never calls finish on a destroyed activity.
        stopRepeatingTask()
        PhotoSyncPrefs.needsMediaStoreUpdate()
    }

    private val refreshReceiver: BroadcastReceiver = MyReceiver()

    /**
     * Stores the device name at once, but the "receiving from" text is formatted later inside the
     * coroutine, so it uses the value of receivingDevice at that time.
     */
    fun setReceiver(receiver: String?) {
        receivingDevice = receiver

        uiScope.launch {
            if (transferReceivingFromDevice != null) {
                val str = resources.getString(R.string.receiving_from)
                val value = String.format(str, receivingDevice)
                transferReceivingFromDevice!!.text = value
            }
        }
    }

    fun setFilePercent(value: Double) {
        filePercent = value

        uiScope.launch {
            if (transferFilePercent != null) {
                // Shows one decimal place and a literal percent sign, so 25.0 is shown as "25.0
                // %".
                transferFilePercent!!.text = String.format("%1\$.1f %%", filePercent)
            }
        }
    }

    /**
     * Adds the current file's share to the files already finished. For filecount 4, activeTransfer
     * 2 and value 50: 50/4 + 1*100/4 = 12.5 + 25 = 37.5.
     */
    fun setProgress(value: Double, settings: TransferSettings?) {
        if (settings == null) return;

        totalProgress = (value / (settings.filecount * 1.0)) +
                (((settings.activeTransfer - 1) * 1.0 * 100.0) / (settings.filecount * 1.0))

        uiScope.launch {
            if (transferProgressBar != null) {
                transferProgressBar!!.setProgress(totalProgress.toFloat())
            }
        }
    }

    fun setFileNumberAndTotal(number: Int, total: Int) {
        fileNumber = number
        fileTotal = total

        uiScope.launch {
            // A total of 0 clears the counter and the percentage, which the "startTransfer" state
            // uses before any file count is known.
            if (fileTotal == 0) {
                if (transferReceiveNOfM != null) {
                    transferReceiveNOfM!!.text = ""
                }

                if (transferFilePercent != null) {
                    transferFilePercent!!.text = ""
                }
            } else {
                if (transferReceiveNOfM != null) {
                    val str = resources.getString(R.string.n_of_m)
                    val value: String

                    // Caps the shown number at the total, so number 5 with total 4 passes 4 and 4
                    // to the format.
                    if (fileNumber > fileTotal) {
                        value = String.format(str, fileTotal, fileTotal)
                    } else {
                        value = String.format(str, fileNumber, fileTotal)
                    }

                    transferReceiveNOfM!!.text = value
                }
            }
        }
    }

    /**
     * Every close path runs through here (timeout, close broadcast, "stopTransfer"), so each one
     * plays the zoom transition.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

    /**
     * Registered for BROADCAST_CLOSE, so any sender of that action can close the window whatever
     * the transfer state is.
     */
    private inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    /**
     * Each broadcast is handled in a coroutine on defaultScope. The setters it calls hand their
     * view writes to uiScope, and unknown or missing states are ignored.
     */
    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            defaultScope.launch {
                if (intent != null) {
                    val extras: Bundle? = intent.extras
                    if (extras != null) {
                        when (extras.getString("transfer state")) {
                            "alive" -> {
                                @Suppress("deprecation") val settings = extras.getSerializable("settings") as TransferSettings?

                                if (settings != null) {
                                    lastActivity = settings.lastActivity
                                }
                            }

                            "progress" -> {
                                @Suppress("deprecation") val settings = extras.getSerializable("settings") as TransferSettings?

                                val currentBytes = extras.getLong("currentBytes", 0)
                                val totalBytes = extras.getLong("totalBytes", 0)

                                if (totalBytes > 0) {
                                    // Converts bytes to a 0–100 percentage, so 512 of 2048 bytes
                                    // gives 25.0. When totalBytes is 0, the percentage and bar are
                                    // left unchanged.
                                    val value = (currentBytes * 1.0 / (totalBytes * 1.0)) * 100
                                    setFilePercent(value)
                                    // setProgress returns without doing anything when settings is
                                    // null, but the file percentage above is still updated.
                                    setProgress(value, settings)
                                }

                                if (settings != null) {
                                    lastActivity = settings.lastActivity
                                    setReceiver(settings.device)
                                    setFileNumberAndTotal(settings.activeTransfer, settings.filecount)
                                }
                            }

                            "startTransfer" -> {
                                @Suppress("deprecation") val settings = extras.getSerializable("settings") as TransferSettings?

                                if (settings != null) {
                                    lastActivity = settings.lastActivity
                                    setReceiver(settings.device)
                                    // Passes 0 of 0 so the old counter and percentage are cleared
                                    // while the device name is shown.
                                    setFileNumberAndTotal(0, 0)
                                }
                            }

                            "running" -> {
                                @Suppress("deprecation") val settings = extras.getSerializable("settings") as TransferSettings?

                                if (settings != null) {
                                    lastActivity = settings.lastActivity
                                    setReceiver(settings.device)
                                    setFileNumberAndTotal(settings.activeTransfer, settings.filecount)
                                }
                            }

                            "stopTransfer" -> {
                                finish()
                            }
                        }

                    }
                }
            }
        }
    }

    companion object {
        private val TAG: String = HUDReceiving::class.java.getName()
        /**
         * Sets both the gap between activity checks and, scaled by 3/2, the inactivity limit.
         */
        private const val INTERVAL = 1000 * 10 // 10 seconds
        const val BROADCAST_CLOSE: String = "hudreceiving-close-broadcast"
    }
}
