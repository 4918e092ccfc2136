/*
 * Shows a dialog-style HUD that lists transfer errors through a TransferErrorAdapter, with a
 * themed background and, on Android 12 and later, a blurred backdrop. onCreate builds the views.
 * It registers a receiver for BROADCAST_CLOSE so other code can close the HUD, and it ties a
 * cross-window blur listener to the decor view's attach and detach. The HUD closes through that
 * broadcast or through the cancel button, whose handler first releases the wake lock and the
 * web-server state. onDestroy then unregisters the receiver.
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
import android.widget.ListView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.TransferErrorAdapter
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.util.function.Consumer

import org.apache.log4j.Logger

class HUDTransferError : HUDActivity() {

    private val closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()
    private var adapter: TransferErrorAdapter? = null
    private var hudTitle: AppCompatTextView? = null
    /**
     * Assigned in onCreate and read later by the blur listener, which only runs after the decor
     * view attaches, and that happens after onCreate has set this field.
     */
    lateinit var backgroundView: CardView
    private var listview: ListView? = null
    lateinit var parentPanel: LinearLayoutCompat
    private var buttonPanel: LinearLayoutCompat? = null
    private var cancelButton: AppCompatButton? = null

    /**
     * Suppresses the deprecation warning for overridePendingTransition, which this method calls to
     * zoom the HUD in.
     */
    @Suppress("DEPRECATION")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)
        // Taps outside the window do not dismiss the HUD.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.hud_transfer_error)

        // setBackgroundBlurRadius and the cross-window blur listener APIs exist only from API 31,
        // hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The background blur radius blurs the content behind the window.
            window.setBackgroundBlurRadius(
                PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius)
            )
            // Listen to whether cross-window blur is enabled or disabled while
            // the root view is attached to the window.
            val decor = window.decorView
            // Adding the listener on attach and removing it on detach ties the window-manager
            // registration to the window's lifetime, so it is not left registered after the window
            // goes away.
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

        val broadcastFilter = IntentFilter(
            BROADCAST_CLOSE
        )
        if (!ReceiverManager.isReceiverRegistered(closeActivityReceiver)) {
            ReceiverManager.registerReceiver(closeActivityReceiver, broadcastFilter)
        }

        // Starts with the plain theme drawable; the blur listener swaps it for a blurred one only
        // if cross-window blur is reported enabled.
        backgroundView = findViewById<View>(R.id.background) as CardView
        backgroundView.setBackground(
            ResourcesCompat.getDrawable(
                resources, PhotoSyncApp.getResourceForTheme(
                    R.drawable.hud_background_light,
                    R.drawable.hud_background_dark
                ), null
            )
        )
        parentPanel = findViewById<View>(R.id.parentPanel) as LinearLayoutCompat
        hudTitle = findViewById<View>(R.id.message_hud_title) as AppCompatTextView?
        listview = findViewById<View>(R.id.errorlist) as ListView?
        adapter = TransferErrorAdapter(this)
        listview?.setAdapter(adapter)
        listview?.isTextFilterEnabled = true
        cancelButton = findViewById<View>(R.id.btn_cancel) as AppCompatButton?
        buttonPanel = findViewById<View>(R.id.buttonPanel) as LinearLayoutCompat?

        cancelButton?.setText(R.string.cancel)
        cancelButton?.setTextColor(PhotoSyncApp.buttonColorStateList())

        // Cleanup runs before finish(): the wake lock is released, the web server is unannounced
        // only when neither web sharing nor keep-active is set, and forced web sharing is cleared.
        cancelButton?.setOnClickListener {
            PhotoSyncApp.disableWakeLock()
            // Stop announcing the web server unless it should stay active
            if (!PhotoSyncPrefs.isWebSharingEnabled() && !PhotoSyncPrefs.keepWebserverActive()) {
                PhotoSyncApp.unannounceWebServer()
            }
            PhotoSyncApp.setForceWebsharing(false)
            finish()
        }

        this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // An IllegalArgumentException or NullPointerException from unregistering is logged and
            // swallowed so that destruction still completes.
            ReceiverManager.unregisterReceiver(closeActivityReceiver)
        } catch (iae: IllegalArgumentException) {
            Logger.getLogger(HUDAlertDialog.TAG).error(PhotoSyncApp.getLogInfo()
                    + "onDestroy" + PhotoSyncApp.getExceptionMessage(iae, ": ")
            )
        } catch (npex: NullPointerException) {
            Logger.getLogger(HUDAlertDialog.TAG).error(PhotoSyncApp.getLogInfo()
                    + "onDestroy" + PhotoSyncApp.getExceptionMessage(npex, ": ")
            )
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Applies the zoom transition on every exit, including the close broadcast and the cancel
     * button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    /**
     * The broadcast receiver that listens for a broadcast and closes this
     * activity.
     */
    private inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * When called with true, swaps in the blurred drawable and zeroes the card's elevation and
     * margins, so the card reaches the edges of its parent without a shadow. A false value leaves
     * the current look unchanged.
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
        val TAG: String = "HUDTransferError"

        // Close broadcast
        const val BROADCAST_CLOSE = "hudtransfererror-close-broadcast"
    }
}
