/*
 * Shows a HUD-style dialog that offers a transfer quality choice and up to three optional buttons,
 * all configured from the launching intent's extras. onCreate applies the theme and inflates the
 * layout. It then removes the views the extras leave unused, and gives the remaining buttons
 * rounded backgrounds so they form one bottom bar. The full quality option, each shown button and
 * the back action set a result code and finish. A receiver registered through ReceiverManager
 * closes the activity when the close broadcast arrives, and onDestroy unregisters it. On Android
 * 12 and later the window background is blurred, and the card switches to a blurred drawable while
 * cross-window blur is enabled.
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
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.receiver.ReceiverManager
import java.util.function.Consumer
import org.apache.log4j.Logger

class HUDTransferQuality : HUDActivity() {
    companion object {
        val TAG = "HUDTransferQuality"
        const val BROADCAST_CLOSE = "alertdialog-close-broadcast"
        const val TEXT_MESSAGE = "tmessage"
        const val TEXT_TITLE = "ttitle"
        const val INT_MESSAGE_IMAGE = "iimage"
        const val PROGRESS_INDICATOR = "bprogress"
        const val INT_TIMER_IN_SECONDS = "itimersec"
        const val TEXT_NEUTRAL_BUTTON = "tneutral"
        const val TEXT_NEGATIVE_BUTTON = "tnegative"
        const val TEXT_POSITIVE_BUTTON = "tpositive"
        const val DIALOG_TYPE = "dialogtype"
        const val BOOL_FORCE_LIGHT_THEME = "forcelight"
        /**
         * Result codes passed to setResult, so the caller can tell which button or option closed
         * the HUD.
         */
        const val RESULT_POSITIVE_BUTTON = 10
        const val RESULT_NEGATIVE_BUTTON = 11
        const val RESULT_NEUTRAL_BUTTON = 12
        const val RESULT_FULL_QUALITY = 13
        /**
         * Values for the DIALOG_TYPE extra, matched in onCreate's when block; any other value
         * leaves the title area exactly as inflated.
         */
        const val DIALOG_WARNING = 0
        const val DIALOG_SUCCESS = 1
        const val DIALOG_ERROR = 2
        const val DIALOG_NEUTRAL = 3
    }

    /**
     * One receiver instance per activity, so the object registered in onCreate is the same one
     * onDestroy unregisters.
     */
    private val _closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()
    lateinit var parentPanel: LinearLayoutCompat
    lateinit var warning_indicator: ImageView
    lateinit var success_indicator: ImageView
    lateinit var alertLayout: LinearLayoutCompat
    lateinit var alertTitleLeft: AppCompatTextView
    lateinit var alertTitleCenter: AppCompatTextView
    lateinit var contentPanel: LinearLayoutCompat
    lateinit var buttonPanel: LinearLayoutCompat
    lateinit var leftSpacer: LinearLayoutCompat
    lateinit var buttonPositive: AppCompatButton
    lateinit var buttonNeutral: AppCompatButton
    lateinit var buttonNegative: AppCompatButton
    lateinit var button1_separator: View
    lateinit var button3_separator: View
    lateinit var lowQualityLayout: LinearLayoutCompat
    lateinit var lowQualityTitle: AppCompatTextView
    lateinit var lowQualityDescription: AppCompatTextView
    lateinit var lowQualityCheckmark: AppCompatImageView
    lateinit var fullQualityLayout: LinearLayoutCompat
    lateinit var fullQualityTitle: AppCompatTextView
    lateinit var fullQualityDescription: AppCompatTextView
    lateinit var backgroundView: CardView

    /**
     * Reads the intent on every call and returns null when the title extra is absent, which leaves
     * both title views empty.
     */
    private fun getTitleText(): String? {
        return intent.getStringExtra(TEXT_TITLE)
    }

    /**
     * The button label getters re-read the intent on each access; a null label means that button
     * is removed from the panel.
     */
    private val neutralButton: String?
        get() = intent.getStringExtra(TEXT_NEUTRAL_BUTTON)

    private val negativeButton: String?
        get() = intent.getStringExtra(TEXT_NEGATIVE_BUTTON)

    private val positiveButton: String?
        get() = intent.getStringExtra(TEXT_POSITIVE_BUTTON)

    /**
     * A missing extra falls back to DIALOG_ERROR, so an unconfigured HUD shows the left title with
     * the warning indicator.
     */
    private val dialogType: Int
        get() = intent.getIntExtra(DIALOG_TYPE, DIALOG_ERROR)
    /**
     * Called by the window manager with the current cross-window blur state; a false value changes
     * nothing.
     */
    private val mCrossWindowBlurEnabledListener =
        Consumer { isEnabled: Boolean ->
            if (isEnabled) {
                // When blur is available, the card gets a translucent blurred drawable and loses
                // its elevation and margins, so the blurred window background shows through edge
                // to edge.
                backgroundView.background =
                    ResourcesCompat.getDrawable(
                        resources,
                        PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_blurred_light, R.drawable.hud_background_blurred_dark),
                        null
                    )
                backgroundView.cardElevation = 0f
                // The params are changed in place and then reassigned, so the view requests a new
                // layout with zero margins.
                val margins = (backgroundView.layoutParams as ViewGroup.MarginLayoutParams)
                margins.setMargins(0, 0, 0, 0)
                backgroundView.layoutParams = margins
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick up its attributes.
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)
        // Touches outside do not dismiss the HUD. It closes only through a button, the full
        // quality option, back, or the close broadcast.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.hud_transfer_quality)
        // setBackgroundBlurRadius and the cross-window blur listener exist only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setBackgroundBlurRadius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius))
            // The listener is added when the decor view attaches and removed when it detaches, so
            // the window manager holds no reference to it after the window goes away.
            window.decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    windowManager.addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    windowManager.removeCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }
            })
        }
        val filter = IntentFilter(BROADCAST_CLOSE)
        // The check keeps the same receiver from being registered twice.
        if (!ReceiverManager.isReceiverRegistered(_closeActivityReceiver)) {
            ReceiverManager.registerReceiver(_closeActivityReceiver, filter)
        }
        backgroundView = findViewById(R.id.background)
        backgroundView.background =
            ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(R.drawable.hud_background_light, R.drawable.hud_background_dark),
                null
            )
        parentPanel = findViewById(R.id.parentPanel)
        warning_indicator = findViewById(R.id.warning_indicator)
        success_indicator = findViewById(R.id.success_indicator)
        alertLayout = findViewById(R.id.alertLayout)
        alertTitleLeft = findViewById(R.id.alertTitleLeft)
        alertTitleCenter = findViewById(R.id.alertTitleCenter)
        contentPanel = findViewById(R.id.contentPanel)
        buttonPanel = findViewById(R.id.buttonPanel)
        leftSpacer = findViewById(R.id.leftSpacer)
        buttonNegative = findViewById(R.id.button1)
        buttonPositive = findViewById(R.id.button2)
        buttonNeutral = findViewById(R.id.button3)
        button1_separator = findViewById(R.id.button1_separator)
        button3_separator = findViewById(R.id.button3_separator)
        buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded)
        lowQualityTitle = findViewById(R.id.low_quality_title)
        lowQualityDescription = findViewById(R.id.low_quality_description)
        lowQualityCheckmark = findViewById(R.id.low_quality_checkmark)
        lowQualityCheckmark.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.listview_checked_light, R.drawable.listview_checked_dark))
        fullQualityTitle = findViewById(R.id.full_quality_title)
        fullQualityDescription = findViewById(R.id.full_quality_description)
        fullQualityLayout = findViewById(R.id.full_quality_layout)
        // Choosing full quality returns RESULT_FULL_QUALITY to the caller and closes the HUD.
        fullQualityLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setResult(RESULT_FULL_QUALITY)
                finish()
            }
        }
        )

        lowQualityLayout = findViewById(R.id.low_quality_layout)
        // Clicks on the low quality option are consumed without any action
        lowQualityLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
            }
        }
        )

        // Both title views get the text, and the dialog type block below removes the one that is
        // not used.
        alertTitleLeft.text = getTitleText()
        alertTitleCenter.text = getTitleText()
        buttonNegative.setTextColor(PhotoSyncApp.buttonColorStateList())
        buttonPositive.setTextColor(PhotoSyncApp.buttonColorStateList())
        buttonNeutral.setTextColor(PhotoSyncApp.buttonColorStateList())
        // Each button with a null label is removed, then the chain picks separators and corner
        // shapes for the ones left. Only positive set: both separators go and positive is rounded
        // on both corners. Negative and positive set: button3_separator goes, negative is rounded
        // left and positive right. All three set: no branch matches and the layout's own
        // backgrounds stay.
        run {
            if (neutralButton != null) {
                buttonNeutral.text = neutralButton
                buttonNeutral.setOnClickListener {
                    setResult(RESULT_NEUTRAL_BUTTON)
                    finish()
                }
            } else {
                buttonPanel.removeView(buttonNeutral)
            }
            if (negativeButton != null) {
                buttonNegative.text = negativeButton
                buttonNegative.setOnClickListener {
                    setResult(RESULT_NEGATIVE_BUTTON)
                    finish()
                }
            } else {
                buttonPanel.removeView(buttonNegative)
            }
            // With all three labels null this first branch matches. The positive button styled
            // here is then removed below and the panel is hidden.
            if (negativeButton == null && neutralButton == null) {
                buttonPanel.removeView(button1_separator)
                buttonPanel.removeView(button3_separator)
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right)
            } else if (positiveButton == null && neutralButton == null) {
                buttonPanel.removeView(button1_separator)
                buttonPanel.removeView(button3_separator)
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right)
            } else if (positiveButton == null && negativeButton == null) {
                buttonPanel.removeView(button1_separator)
                buttonPanel.removeView(button3_separator)
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right)
            } else if (neutralButton == null) {
                buttonPanel.removeView(button3_separator)
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left)
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right)
            } else if (negativeButton == null) {
                buttonPanel.removeView(button1_separator)
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left)
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right)
            } else if (positiveButton == null) {
                buttonPanel.removeView(button3_separator)
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left)
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right)
            }
            // The positive button is handled after the background chain. That chain only reads
            // positiveButton, so removing the view here does not change which branch was taken.
            if (positiveButton != null) {
                buttonPositive.text = positiveButton
                buttonPositive.setOnClickListener {
                    setResult(RESULT_POSITIVE_BUTTON)
                    finish()
                }
            } else {
                buttonPanel.removeView(buttonPositive)
            }
            // With no buttons the panel is hidden. The HUD can then close only through the full
            // quality option, back, or the broadcast.
            if (positiveButton == null && negativeButton == null && neutralButton == null) {
                buttonPanel.visibility = View.GONE
            }
            // Warning uses the centered title without indicators. Success and error use the left
            // title with the success or warning indicator. Neutral uses the left title alone.
            when (dialogType) {
                DIALOG_WARNING -> {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_alert)
                    alertLayout.removeView(alertTitleLeft)
                    alertLayout.removeView(success_indicator)
                    alertLayout.removeView(warning_indicator)
                }

                DIALOG_SUCCESS -> {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_success)
                    alertLayout.removeView(alertTitleCenter)
                    alertLayout.removeView(warning_indicator)
                }

                DIALOG_ERROR -> {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_warning)
                    alertLayout.removeView(alertTitleCenter)
                    alertLayout.removeView(success_indicator)
                }

                DIALOG_NEUTRAL -> {
                    alertLayout.setBackgroundResource(R.drawable.hud_title)
                    alertLayout.removeView(alertTitleCenter)
                    alertLayout.removeView(success_indicator)
                    alertLayout.removeView(warning_indicator)
                }
            }
        }
        // Applies the zoom animation to the opening transition.
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    /**
     * An IllegalArgumentException or NullPointerException from unregistering is logged instead of
     * thrown, so destruction still completes.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            ReceiverManager.unregisterReceiver(_closeActivityReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(TAG).error(
                PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(
                    e, ": "
                )
            )
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(
                PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(
                    e, ": "
                )
            )
        }
    }

    /**
     * Declared inner so that finish() acts on the enclosing activity; any intent matching the
     * filter closes it.
     */
    private inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * Back counts as a negative answer, even when no negative button is shown.
     */
    public override fun backPressed() {
        setResult(RESULT_NEGATIVE_BUTTON)
        finish()
    }

    /**
     * Runs for every close path, including the broadcast receiver, so each exit uses the same zoom
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }
}
