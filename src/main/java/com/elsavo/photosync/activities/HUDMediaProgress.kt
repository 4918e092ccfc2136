/*
 * Shows a progress overlay while the current selection is moved or copied into a target media
 * bucket. onCreate reads the operation code and the bucket id and name from the launching intent,
 * resolves or builds the target MediaBucket, and starts a MediaMoveTask or MediaCopyTask with this
 * activity passed in. The MediaProgressListener callbacks post view updates to the main looper,
 * revealing each hidden field the first time it gets a value. The screen closes through the cancel
 * button, a BROADCAST_CLOSE broadcast, or finish(withError). On Android 12 and later it also blurs
 * the window background and swaps the card to a blurred, margin-free style while cross-window blur
 * is enabled.
 */
package com.elsavo.photosync.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.DeleteHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.listeners.MediaProgressListener
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.tasks.MediaCopyTask
import com.elsavo.photosync.tasks.MediaMoveTask

import java.util.function.Consumer

import org.apache.log4j.Logger

/**
 * Acts as both the overlay activity and the progress listener handed to the task it starts.
 */
class HUDMediaProgress : HUDActivity(), MediaProgressListener {
    lateinit var parentPanel: LinearLayoutCompat
    /**
     * Assigned in onCreate before the window attaches, so the blur listener can read it once it is
     * registered.
     */
    lateinit var backgroundView: CardView
    private lateinit var buttonPanel: LinearLayoutCompat
    private var cancelButton: AppCompatButton? = null
    private var transferProgressTitle: AppCompatTextView? = null
    private var transferSendTitle: AppCompatTextView? = null
    private var transferSendNOfM: AppCompatTextView? = null
    private var transferFile: AppCompatTextView? = null
    private var extraMessage: AppCompatTextView? = null
    private var transferFilePercent: AppCompatTextView? = null
    private var transferSendingToDevice: AppCompatTextView? = null
    private var transferProgressBar: RoundCornerProgressBar? = null
    /**
     * Holds the running task so the cancel button can stop it; stays null when no operation is
     * given or the target bucket cannot be resolved.
     */
    private var mediaTask: CoroutinesAsyncTask<*, *, *>? = null
    /**
     * One fixed instance, so the same object is checked, registered and later unregistered.
     */
    private val _closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()
    /**
     * Built in init; add and remove must get this same instance for the removal to match.
     */
    private val mCrossWindowBlurEnabledListener: Consumer<Boolean>

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the views inflated afterwards.
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)
        // Touches outside the card are ignored; only cancel, the close broadcast or the task can
        // close the overlay.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.hud_mediaprogress)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Window blur radius and cross-window blur listeners need API 31 (S).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            val blurRadius = PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius)
            window.setBackgroundBlurRadius(blurRadius)
            // Ties the blur listener to the decor view's attachment, so it is registered only
            // while the window is attached.
            getWindow().getDecorView()
                .addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener{
                    override fun onViewAttachedToWindow(v: View) {
                        windowManager.addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        windowManager.removeCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                    }
                })
        }
        val filter = IntentFilter(BROADCAST_CLOSE)
        // Avoids registering the same receiver twice if the activity is recreated while it is
        // still registered.
        if (!ReceiverManager.isReceiverRegistered(_closeActivityReceiver)) {
            ReceiverManager.registerReceiver(_closeActivityReceiver, filter)
        }
        backgroundView = findViewById<View>(R.id.background) as CardView
        backgroundView.background = ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_light, R.drawable.hud_background_dark),
                null)
        parentPanel = findViewById<View>(R.id.parentPanel) as LinearLayoutCompat
        transferProgressTitle = findViewById<View>(R.id.transfer_progress_title) as AppCompatTextView
        transferSendTitle = findViewById<View>(R.id.transfer_send) as AppCompatTextView
        transferSendNOfM = findViewById<View>(R.id.transfer_send_n_of_m) as AppCompatTextView
        transferFile = findViewById<View>(R.id.transfer_file) as AppCompatTextView
        extraMessage = findViewById<View>(R.id.extra_message) as AppCompatTextView
        transferFilePercent = findViewById<View>(R.id.transfer_file_percent) as AppCompatTextView
        transferSendingToDevice = findViewById<View>(R.id.transfer_sending_to_device) as AppCompatTextView
        transferProgressBar = findViewById<View>(R.id.transfer_progressbar) as RoundCornerProgressBar
        cancelButton = findViewById<View>(R.id.btn_cancel) as AppCompatButton
        buttonPanel = findViewById<View>(R.id.buttonPanel) as LinearLayoutCompat
        // These fields stay invisible until the matching progress callback first sets them.
        transferSendTitle?.visibility = View.INVISIBLE
        transferSendNOfM?.visibility = View.INVISIBLE
        transferFile?.visibility = View.INVISIBLE
        transferFilePercent?.visibility = View.INVISIBLE
        extraMessage?.visibility = View.INVISIBLE
        cancelButton?.setText(R.string.cancel)
        cancelButton?.setTextColor(PhotoSyncApp.buttonColorStateList())
        // cancel(true) asks the task to stop with interruption, and the overlay closes whether or
        // not the task has ended.
        cancelButton?.setOnClickListener {
            mediaTask?.cancel(true)
            finish()
        }
        val extras = intent
        // An unknown or missing operation falls back to OPERATION_NONE, which matches no branch,
        // so no task starts and only cancel or the broadcast closes the overlay.
        val operation = extras.getIntExtra(INTENT_INT_OPERATION, OPERATION_NONE)
        when (operation) {
            OPERATION_MOVE -> {
                transferProgressTitle?.setText(R.string.move_selected)
                val bucketId = extras.getStringExtra(INTENT_STRING_BUCKET_ID)
                val bucketName = extras.getStringExtra(INTENT_STRING_BUCKET_NAME)
                var targetFolder: MediaBucket? = null
                // A real id looks up the existing bucket, and a null lookup means no task runs;
                // null, "" or "new" instead builds a MediaBucket from the name and id with 0 as
                // its third argument.
                if (bucketId != null && "" != bucketId && "new" != bucketId) {
                    targetFolder = VisualMediaStore.getBucketWithId(bucketId)
                } else {
                    targetFolder = MediaBucket(bucketName, bucketId, 0)
                }
                // Only the move path calls DeleteHelper.clear(), and it does so before the task
                // starts.
                DeleteHelper.clear()
                if (targetFolder != null) {
                    val mediaMoveTask = MediaMoveTask(this, targetFolder, "mediaMoveTask")
                    mediaTask = mediaMoveTask
                    // The task receives the shared Selections.selections collection and not a copy
                    // made here.
                    mediaMoveTask.execute(Selections.selections)
                }
            }

            OPERATION_COPY -> {
                transferProgressTitle?.setText(R.string.copy_selected)
                val bucketId = extras.getStringExtra(INTENT_STRING_BUCKET_ID)
                val bucketName = extras.getStringExtra(INTENT_STRING_BUCKET_NAME)
                var targetFolder: MediaBucket? = null
                if (bucketId != null && "" != bucketId && "new" != bucketId) {
                    targetFolder = VisualMediaStore.getBucketWithId(bucketId)
                } else {
                    targetFolder = MediaBucket(bucketName, bucketId, 0)
                }
                if (targetFolder != null) {
                    val mediaCopyTask = MediaCopyTask(this, targetFolder, "mediacopytask")
                    mediaTask = mediaCopyTask
                    mediaCopyTask.execute(Selections.selections)
                }
            }
        }
        // Plays the zoom transition on open; finish() plays the same pair on close.
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // An IllegalArgumentException or NullPointerException from unregistering is logged, not
        // rethrown, so destruction still completes.
        try {
            ReceiverManager.unregisterReceiver(_closeActivityReceiver)
        } catch (ex: IllegalArgumentException) {
            Logger.getLogger(HUDAlertDialog.TAG).error(PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(ex, ": "))
        } catch (ex: NullPointerException) {
            Logger.getLogger(HUDAlertDialog.TAG).error(PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(ex, ": "))
        }
    }

    /**
     * The progress is a fraction scaled to a whole percent, so 0.456 becomes round(45.6) = 46;
     * posting to the main looper lets callers report from any thread.
     */
    override fun setTotalprogress(progress: Float) {
        Handler(Looper.getMainLooper()).post {
            transferProgressBar!!.visibility = View.VISIBLE
            transferProgressBar!!.setProgress(Math.round(progress * 100))
        }
    }

    /**
     * The n_of_m resource is filled with file and count in that order, for example 3 and 10 for
     * the third of ten items.
     */
    override fun setFileProgress(title: String, file: Int, count: Int) {
        Handler(Looper.getMainLooper()).post {
            transferSendTitle?.visibility = View.VISIBLE
            transferSendTitle?.text = "$title:"
            transferSendNOfM?.visibility = View.VISIBLE
            transferSendNOfM?.text = String.format(resources.getString(R.string.n_of_m), file, count)
        }
    }

    /**
     * The info text goes into the percent view; transferFile is only made visible and its text is
     * never set here.
     */
    override fun setFileInfo(info: String?) {
        Handler(Looper.getMainLooper()).post {
            transferFile!!.visibility = View.VISIBLE
            transferFilePercent!!.visibility = View.VISIBLE
            transferFilePercent!!.text = info
        }
    }

    /**
     * Fills the destination line, which is hidden by the layout until the first call.
     */
    override fun setTargetInfo(info: String?) {
        Handler(Looper.getMainLooper()).post {
            transferSendingToDevice!!.visibility = View.VISIBLE
            transferSendingToDevice!!.text = info
        }
    }

    /**
     * Reveals extraMessage, which onCreate hid, and shows the given text, which may be null.
     */
    override fun setExtra(info: String?) {
        Handler(Looper.getMainLooper()).post {
            extraMessage!!.visibility = View.VISIBLE
            extraMessage!!.text = info
        }
    }

    /**
     * The error flag is ignored; success and failure close the overlay the same way.
     */
    override fun finish(withError: Boolean) {
        finish()
    }

    /**
     * Every close path, including cancel and the broadcast, goes through here and plays the zoom
     * transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    /**
     * Inner class so onReceive can call the enclosing activity's finish().
     */
    private inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    init {
        // Switch to the blurred background without margins while cross-window blur is available
        this.mCrossWindowBlurEnabledListener = Consumer { enabled: Boolean ->
            if(enabled) {
                // Only an enabled signal changes anything; a later disabled signal leaves the
                // blurred styling as it is.
                this@HUDMediaProgress.backgroundView.setBackground(
                    ResourcesCompat.getDrawable(
                        this@HUDMediaProgress.getResources(),
                        PhotoSyncApp.getResourceForTheme(
                            R.drawable.hud_background_blurred_light,
                            R.drawable.hud_background_blurred_dark
                        ), null
                    )
                )
                // Elevation is dropped to 0 so the card casts no shadow over the blurred
                // background.
                this@HUDMediaProgress.backgroundView.cardElevation = 0f
                val layoutParams: ViewGroup.LayoutParams = this@HUDMediaProgress.backgroundView.getLayoutParams()
                // The cast assumes the card's parent gives it margin layout params; setting them
                // again applies the zeroed margins.
                val mLParams: ViewGroup.MarginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
                mLParams.setMargins(0, 0, 0, 0)
                this@HUDMediaProgress.backgroundView.setLayoutParams(layoutParams)
            }
        }
    }

    companion object {
        val TAG: String = "HUDMediaProgress"
        const val ACTIVITY_ID: Int = 24627
        /**
         * Action for the close broadcast that the receiver is registered for in onCreate.
         */
        const val BROADCAST_CLOSE: String = "hudmediaprogress-close-broadcast"
        const val INTENT_INT_OPERATION: String = "operation"
        const val OPERATION_NONE: Int = 0
        /**
         * Values for INTENT_INT_OPERATION; only these two start a task.
         */
        const val OPERATION_MOVE: Int = 100
        const val OPERATION_COPY: Int = 200
        const val INTENT_STRING_BUCKET_ID: String = "bucket_id"
        const val INTENT_STRING_BUCKET_NAME: String = "bucket_name"
    }
}
