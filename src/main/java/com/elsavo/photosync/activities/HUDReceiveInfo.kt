/*
 * Shows a modal HUD dialog with a title and an HTML message taken from intent extras, plus a
 * single cancel button. onCreate applies the theme, registers a receiver for BROADCAST_CLOSE
 * through ReceiverManager and, on Android 12 and later, sets a window blur and watches whether
 * cross-window blur is enabled. The cancel button, the back press and the close broadcast each set
 * RESULT_NEGATIVE_BUTTON before finishing. onDestroy unregisters the receiver, and finish plays
 * the same zoom animation used on opening.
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
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.elsavo.extensions.htmlToSpannable
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.receiver.ReceiverManager
import java.util.function.Consumer
import org.apache.log4j.Logger

class HUDReceiveInfo : HUDActivity() {
    lateinit var backgroundView: CardView
    lateinit var parentPanel: LinearLayoutCompat
    lateinit var hudTitle: AppCompatTextView
    lateinit var message: AppCompatTextView
    lateinit var buttonPanel: LinearLayoutCompat
    lateinit var buttonNegative: AppCompatButton

    /**
     * One receiver instance per activity; the same object is checked, registered and unregistered,
     * so its identity must stay fixed.
     */
    private val _closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()

    // Activity specific parameters.
    private fun getTitleText(): String? {
        return intent.getStringExtra(PARAM_TEXT_TITLE)
    }
    private fun getHtmlMessage(): String? {
        return intent.getStringExtra(PARAM_TEXT_MESSAGE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(PhotoSyncApp.getThemeStyle(3))

        super.onCreate(savedInstanceState)

        // Set this activity to not be dismissible with a touch outside.
        setFinishOnTouchOutside(false)

        setContentView(R.layout.hud_info)

        // Window blur APIs exist only from API 31. The blur listener is added when the decor view
        // attaches and removed when it detaches, so windowManager never keeps it after the window
        // is gone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setBackgroundBlurRadius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius))
            window.decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    windowManager.addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    windowManager.removeCrossWindowBlurEnabledListener(
                        mCrossWindowBlurEnabledListener
                    )
                }
            })
        }

        // Set up an Intent Filter for Broadcasts
        val filter = IntentFilter(BROADCAST_CLOSE)
        // Registration is skipped when ReceiverManager already reports this receiver as
        // registered, which avoids registering it twice.
        if (!ReceiverManager.isReceiverRegistered(_closeActivityReceiver)) {
            // Register our close activity receiver
            ReceiverManager.registerReceiver(_closeActivityReceiver, filter)
        }

        backgroundView = findViewById(R.id.background)
        // This is the non-blurred themed background; mCrossWindowBlurEnabledListener swaps in the
        // blurred variant if blur is enabled.
        backgroundView.background = ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_light, R.drawable.hud_background_dark), null)

        parentPanel = findViewById(R.id.parentPanel)

        hudTitle = findViewById(R.id.message_hud_title)
        hudTitle.text = getTitleText()

        message = findViewById(R.id.messagetext)
        val htmlMessageString = getHtmlMessage()
        // A missing message extra leaves the text empty instead of passing null to
        // htmlToSpannable.
        message.text = if (htmlMessageString != null) htmlToSpannable(htmlMessageString) else null

        buttonPanel = findViewById(R.id.buttonPanel)
        buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded)

        buttonNegative = findViewById(R.id.button1)
        buttonNegative.setTextColor(PhotoSyncApp.buttonColorStateList())
        buttonNegative.text = resourceTranslation(R.string.cancel)
        buttonNegative.setOnClickListener {
            // The caller receives 11 (RESULT_NEGATIVE_BUTTON); no other result is set anywhere in
            // this activity.
            setResult(RESULT_NEGATIVE_BUTTON)
            finish()
        }
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    /**
     * Failures while unregistering are logged instead of propagated, so onDestroy still completes.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            // Unregister our close activity receiver
            ReceiverManager.unregisterReceiver(_closeActivityReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "))
        }
        catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "))
        }
    }

    /**
     * A back press behaves exactly like the cancel button.
     */
    override fun backPressed() {
        setResult(RESULT_NEGATIVE_BUTTON)
        finish()
    }

    override fun finish() {
        super.finish()
        // The transition is overridden after super.finish so that the closing animation matches
        // the one used on opening.
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    /**
     * Acts only when enabled is true: it drops the elevation and margins so the blurred background
     * fills the window. A later false leaves the current background unchanged.
     */
    private val mCrossWindowBlurEnabledListener =
        Consumer { enabled: Boolean ->
            if (enabled) {
                backgroundView.background = ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_blurred_light, R.drawable.hud_background_blurred_dark), null)
                backgroundView.setCardElevation(0f)

                val layoutParams = backgroundView.layoutParams
                (layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
                backgroundView.layoutParams = layoutParams
            }
        }

    /**
     * Close activity broadcast receiver
     */
    private inner class CloseActivityReceiver : BroadcastReceiver() {
        /**
         * Any broadcast matching BROADCAST_CLOSE closes the HUD the same way as cancel.
         */
        override fun onReceive(context: Context, intent: Intent) {
            setResult(RESULT_NEGATIVE_BUTTON)
            finish()
        }
    }

    companion object {
        val TAG = "HUDReceiveInfo"

        const val PARAM_TEXT_MESSAGE = "tmessage"
        const val PARAM_TEXT_TITLE = "ttitle"

        const val BROADCAST_CLOSE = "hud-receiveinfo-close-broadcast"

        /**
         * Result codes for the caller; only RESULT_NEGATIVE_BUTTON is used in this class.
         */
        const val RESULT_POSITIVE_BUTTON = 10
        const val RESULT_NEGATIVE_BUTTON = 11
        const val RESULT_NEUTRAL_BUTTON = 12
    }
}
