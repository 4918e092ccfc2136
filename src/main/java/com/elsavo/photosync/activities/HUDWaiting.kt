/*
 * Shows a themed waiting HUD with a progress bar that stays open until BROADCAST_CLOSE_WAITING_HUD
 * arrives. onCreate registers the close receiver through ReceiverManager and inflates the layout.
 * On Android 12 and later it also ties a cross-window blur listener to the decor view's attach and
 * detach. onDestroy unregisters the receiver. The receiver does not finish the activity directly:
 * it posts finishAfterTransition through the progress bar.
 */
package com.elsavo.photosync.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.receiver.ReceiverManager

import java.util.function.Consumer

import org.apache.log4j.Logger

class HUDWaiting : HUDActivity() {
    private val closeWaitingHUDReceiver: BroadcastReceiver = CloseWaitingHUDReceiver()

    private var waitingProgress: ProgressBar? = null

    /**
     * Assigned in onCreate before the decor view attaches, so the blur listener can read it.
     */
    lateinit var backgroundView: CardView


    @Suppress("DEPRECATION")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the inflated layout uses it.
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)

        val broadcastFilter = IntentFilter(
            BROADCAST_CLOSE_WAITING_HUD
        )
        // The receiver is registered before the layout is inflated. A close broadcast that arrives
        // before waitingProgress is assigned finds it null, so nothing is posted and the HUD stays
        // open.
        if (!ReceiverManager.isReceiverRegistered(closeWaitingHUDReceiver)) {
            ReceiverManager.registerReceiver(closeWaitingHUDReceiver, broadcastFilter)
        }

        // Taps outside the window do not dismiss the HUD.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.hud_waiting)

        // Blur radius and cross-window blur listeners exist only from API 31, hence the version
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The background blur radius blurs the content behind the window.
            window.setBackgroundBlurRadius(
                PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius)
            )
            // Listen to whether cross-window blur is enabled or disabled while
            // the root view is attached to the window.
            val decor = window.decorView
            // Adding the listener on attach and removing it on detach keeps the registration
            // limited to the time the window exists.
            decor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    windowManager.addCrossWindowBlurEnabledListener(
                        mCrossWindowBlurEnabledListener
                    )
                }

                override fun onViewDetachedFromWindow(v: View) {
                    windowManager.removeCrossWindowBlurEnabledListener(
                        mCrossWindowBlurEnabledListener
                    )
                }
            })
        }

        // Starts with the plain theme drawable; the blur listener replaces it only when
        // cross-window blur is reported enabled.
        backgroundView = findViewById<View>(R.id.background) as CardView
        backgroundView.setBackground(
            ResourcesCompat.getDrawable(
                resources, PhotoSyncApp.getResourceForTheme(
                    R.drawable.hud_background_light,
                    R.drawable.hud_background_dark
                ), null
            )
        )

        waitingProgress = findViewById<View>(R.id.waiting_progressbar) as ProgressBar?
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    public override fun onDestroy() {
        super.onDestroy()

        try {
            // An IllegalArgumentException or NullPointerException from unregistering is logged and
            // swallowed so that destruction still completes.
            ReceiverManager.unregisterReceiver(closeWaitingHUDReceiver)
        } catch (iae: IllegalArgumentException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo()
                    + "onDestroy" + PhotoSyncApp.getExceptionMessage(iae, ": ")
            )
        } catch (npex: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo()
                    + "onDestroy" + PhotoSyncApp.getExceptionMessage(npex, ": ")
            )
        }
    }

    override fun finish() {
        super.finish()
    }

    private inner class CloseWaitingHUDReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Posting to the progress bar's message queue defers finishAfterTransition until the
            // queue processes it, after the current work; if waitingProgress is null, nothing is
            // posted.
            waitingProgress?.post(Runnable { finishAfterTransition() })
        }
    }

    /**
     * When called with true, swaps in the blurred drawable and zeroes the card's elevation and
     * margins so the card reaches the edges of its parent with no shadow; a false value changes
     * nothing.
     */
    private val mCrossWindowBlurEnabledListener: Consumer<Boolean> =
        Consumer { enabled: Boolean ->
            if (enabled) {
                backgroundView.setBackground(
                    ResourcesCompat.getDrawable(
                        resources, PhotoSyncApp.getResourceForTheme(
                            R.drawable.hud_background_blurred_light,
                            R.drawable.hud_background_blurred_dark
                        ), null
                    )
                )
                backgroundView.setCardElevation(0F)
                val rl = backgroundView.layoutParams as ViewGroup.MarginLayoutParams
                rl.setMargins(0, 0, 0, 0)
                backgroundView.layoutParams = rl
            }
        }

    companion object {
        const val ACTIVITY_ID_WAITING_HUD: Int = 1999

        val TAG: String = "HUDWaiting"

        // Close waiting HUD broadcast
        val BROADCAST_CLOSE_WAITING_HUD = "broadcast-close-waiting-hud"
    }
}
