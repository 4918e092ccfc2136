/*
 * Shows a styled alert window whose title, message, up to three buttons, header style, image,
 * spinner and countdown all come from Intent extras. onCreate picks one of three layouts and
 * colour sets from the two force-theme flags, binds the views, removes the views that the dialog
 * type or the missing buttons don't need, and rounds the corners of the buttons that remain. A
 * button, a back press, the timer running out and the close broadcast all end in finish(), and the
 * first three set a result code telling the caller which exit was taken. The close receiver is
 * registered in onCreate and unregistered in onDestroy. On Android S and later, a blur listener
 * swaps in blurred backgrounds while the window is attached.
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
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.elsavo.photosync.PeriodicTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.receiver.ReceiverManager
import kotlinx.coroutines.launch
import org.apache.log4j.Logger
import java.util.function.Consumer

/**
 * Overrides backPressed and finish from HUDActivity, and launches view updates on uiScope. Every
 * view field is bound in onCreate, and every setting is read from the launching Intent.
 */
class HUDAlertDialog : HUDActivity() {
    /**
     * Each of these properties is a getter that reads the Intent again on every access. Nothing is
     * cached, so all reads in onCreate, in the timer callback and in the blur listener see the
     * same extras.
     */
    private val titleText: String?
        get() = intent.getStringExtra(TEXT_TITLE)

    private val neutralButton: String?
        get() = intent.getStringExtra(TEXT_NEUTRAL_BUTTON)

    private val negativeButton: String?
        get() = intent.getStringExtra(TEXT_NEGATIVE_BUTTON)

    private val positiveButton: String?
        get() = intent.getStringExtra(TEXT_POSITIVE_BUTTON)

    /**
     * Defaults to DIALOG_ERROR when the extra is absent. A value that matches no branch of the
     * when in onCreate, such as 4, leaves every header view in place and no header background is
     * applied.
     */
    private val dialogType: Int
        get() = intent.getIntExtra(DIALOG_TYPE, DIALOG_ERROR)

    private val messageText: String?
        get() = intent.getStringExtra(TEXT_MESSAGE)

    /**
     * Zero or a negative value turns off both the countdown and the formatting of the message with
     * a seconds argument.
     */
    private val timerInSeconds: Int
        get() = intent.getIntExtra(INT_TIMER_IN_SECONDS, 0)

    /**
     * Only a positive resource id shows the image. The default of 0 hides the image view.
     */
    private val messageImageResource: Int
        get() = intent.getIntExtra(INT_MESSAGE_IMAGE, 0)

    private val hasProgressIndicator: Boolean
        get() = intent.getBooleanExtra(PROGRESS_INDICATOR, false)

    /**
     * If both force flags are true, light wins, because every theme branch tests forceLightTheme
     * first.
     */
    private val forceLightTheme: Boolean
        get() = intent.getBooleanExtra(BOOLEAN_FORCE_LIGHT_THEME, false)

    private val forceDarkTheme: Boolean
        get() = intent.getBooleanExtra(BOOLEAN_FORCE_DARK_THEME, false)

    /**
     * The lateinit view fields are assigned only in onCreate. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var parentPanel: LinearLayoutCompat
    lateinit var backgroundView: CardView
    lateinit var success_indicator: ImageView
    lateinit var warning_indicator: ImageView
    lateinit var alertLayout: LinearLayoutCompat
    lateinit var alertTitleLeft: AppCompatTextView
    lateinit var alertTitleCenter: AppCompatTextView
    lateinit var contentPanel: LinearLayoutCompat
    lateinit var message_image: ImageView
    lateinit var scrollView: ScrollView
    lateinit var message: AppCompatTextView
    lateinit var buttonPanel: LinearLayoutCompat
    lateinit var leftSpacer: LinearLayoutCompat
    lateinit var buttonNegative: AppCompatButton
    lateinit var buttonPositive: AppCompatButton
    lateinit var buttonNeutral: AppCompatButton
    lateinit var rightSpacer: LinearLayoutCompat
    lateinit var contentSeparator: View
    lateinit var button1_separator: View
    lateinit var button3_separator: View
    lateinit var progressIndicator: ProgressBar
    /**
     * Stays null unless timerInSeconds > 0. The tick callback reads it through this field.
     */
    private var timerTask: PeriodicTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so that inflation uses
        // it. The argument is passed through to PhotoSyncApp unchanged.
        setTheme(PhotoSyncApp.getThemeStyle(3))
        super.onCreate(savedInstanceState)
        // Touches outside the window don't close it, so the only exits are the buttons, back, the
        // timer and the close broadcast.
        setFinishOnTouchOutside(false)
        if (forceLightTheme) {
            setContentView(R.layout.hud_alertdialog_light)
        } else if (forceDarkTheme) {
            setContentView(R.layout.hud_alertdialog_dark)
        } else {
            setContentView(R.layout.hud_alertdialog)
        }
        parentPanel = findViewById(R.id.parentPanel)
        // Window background blur and cross-window blur listeners exist only from API 31, so older
        // devices keep the plain background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setBackgroundBlurRadius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius))
            // The blur listener is added when the decor view attaches and removed when it
            // detaches, so the window manager holds it only while the window exists.
            window.decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    windowManager.addCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    windowManager.removeCrossWindowBlurEnabledListener(mCrossWindowBlurEnabledListener)
                }
            })
        }
        val intentFilter = IntentFilter(BROADCAST_CLOSE)
        // _closeActivityReceiver is created with the instance, before onCreate runs, so it already
        // exists here. It is registered only when ReceiverManager doesn't already report it as
        // registered, which avoids registering it twice.
        if (!ReceiverManager.isReceiverRegistered(_closeActivityReceiver)) {
            ReceiverManager.registerReceiver(_closeActivityReceiver, intentFilter)
        }
        backgroundView = findViewById(R.id.background)
        if (forceLightTheme) {
            // The forced branches pass the same drawable as both the light and the dark choice, so
            // the result doesn't depend on the app theme. The default branch lets
            // getResourceForTheme pick between them.
            backgroundView.setBackground(
                ResourcesCompat.getDrawable(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.hud_background_light,
                        R.drawable.hud_background_light
                    ),
                    null
                )
            )
        } else if (forceDarkTheme) {
            backgroundView.setBackground(
                ResourcesCompat.getDrawable(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.hud_background_dark,
                        R.drawable.hud_background_dark
                    ),
                    null
                )
            )
        } else {
            backgroundView.setBackground(
                ResourcesCompat.getDrawable(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.drawable.hud_background_light,
                        R.drawable.hud_background_dark
                    ),
                    null
                )
            )
        }
        warning_indicator = findViewById(R.id.warning_indicator)
        success_indicator = findViewById(R.id.success_indicator)
        alertLayout = findViewById(R.id.alertLayout)
        alertTitleLeft = findViewById(R.id.alertTitleLeft)
        alertTitleCenter = findViewById(R.id.alertTitleCenter)
        contentPanel = findViewById(R.id.contentPanel)
        message_image = findViewById(R.id.message_image)
        scrollView = findViewById(R.id.scrollView)
        message = findViewById(R.id.message)
        buttonPanel = findViewById(R.id.buttonPanel)
        leftSpacer = findViewById(R.id.leftSpacer)
        // In the layout the negative button is button1, the positive is button2 and the neutral is
        // button3. So button1_separator sits beside the negative button and button3_separator
        // beside the neutral one.
        buttonNegative = findViewById(R.id.button1)
        buttonPositive = findViewById(R.id.button2)
        buttonNeutral = findViewById(R.id.button3)
        contentSeparator = findViewById(R.id.content_separator)
        button1_separator = findViewById(R.id.button1_separator)
        button3_separator = findViewById(R.id.button3_separator)
        rightSpacer = findViewById(R.id.rightSpacer)
        progressIndicator = findViewById(R.id.progressIndicator)

        if (forceLightTheme) {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light)
        } else if (forceDarkTheme) {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark)
        } else {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded)
        }
        // Both title views get the text, because the dialog type chosen below removes one of them.
        alertTitleLeft.setText(titleText)
        alertTitleCenter.setText(titleText)
        if (messageText != null) {
            // With a timer, the message is a format string that receives the seconds. For example,
            // "Closing in %d s" with 5 shows "Closing in 5 s". A message without a specifier is
            // shown unchanged, because String.format ignores extra arguments.
            if (timerInSeconds > 0) {
                message.setText(String.format(messageText!!, timerInSeconds))
            } else {
                message.setText(messageText)
            }
        }
        if (forceLightTheme) {
            message.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBAlertDialogNormalTextColorLight,
                        R.color.TBAlertDialogNormalTextColorLight
                    ), null
                )
            )
        } else if (forceDarkTheme) {
            message.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBAlertDialogNormalTextColorDark,
                        R.color.TBAlertDialogNormalTextColorDark
                    ), null
                )
            )
        } else {
            message.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBAlertDialogNormalTextColorLight,
                        R.color.TBAlertDialogNormalTextColorDark
                    ), null
                )
            )
        }
        // The colour state lists let the button text change colour by state, for example when
        // pressed or disabled.
        if (forceLightTheme) {
            buttonNegative.setTextColor(PhotoSyncApp.buttonColorStateListLight())
            buttonPositive.setTextColor(PhotoSyncApp.buttonColorStateListLight())
            buttonNeutral.setTextColor(PhotoSyncApp.buttonColorStateListLight())
        } else if (forceDarkTheme) {
            buttonNegative.setTextColor(PhotoSyncApp.buttonColorStateListDark())
            buttonPositive.setTextColor(PhotoSyncApp.buttonColorStateListDark())
            buttonNeutral.setTextColor(PhotoSyncApp.buttonColorStateListDark())
        } else {
            buttonNegative.setTextColor(PhotoSyncApp.buttonColorStateList())
            buttonPositive.setTextColor(PhotoSyncApp.buttonColorStateList())
            buttonNeutral.setTextColor(PhotoSyncApp.buttonColorStateList())
        }
        // A button whose text extra is missing is removed from the panel, not hidden, so the
        // remaining buttons take up its space.
        if (neutralButton != null) {
            buttonNeutral.setText(neutralButton)
            buttonNeutral.setOnClickListener {
                setResult(RESULT_NEUTRAL_BUTTON)
                finish()
            }
        } else {
            buttonPanel.removeView(buttonNeutral)
        }
        if (negativeButton != null) {
            buttonNegative.setText(negativeButton)
            buttonNegative.setOnClickListener {
                setResult(RESULT_NEGATIVE_BUTTON)
                finish()
            }
        } else {
            buttonPanel.removeView(buttonNegative)
        }
        // Chooses the corner shapes from which buttons exist. One button gets a drawable rounded
        // on both corners and loses both separators. For example, with only positive and negative
        // given, the first three tests fail and neutralButton == null matches, so
        // button3_separator goes, negative is rounded left and positive right. With all three
        // buttons given, no branch matches, so both separators and the layout's default
        // backgrounds stay.
        if (negativeButton == null && neutralButton == null) {
            buttonPanel.removeView(button1_separator)
            buttonPanel.removeView(button3_separator)
            if (forceLightTheme) {
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right_light)
            } else if (forceDarkTheme) {
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right_dark)
            } else {
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right)
            }
        } else if (positiveButton == null && neutralButton == null) {
            buttonPanel.removeView(button1_separator)
            buttonPanel.removeView(button3_separator)
            if (forceLightTheme) {
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right_light)
            } else if (forceDarkTheme) {
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right_dark)
            } else {
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right)
            }
        } else if (positiveButton == null && negativeButton == null) {
            buttonPanel.removeView(button1_separator)
            buttonPanel.removeView(button3_separator)
            if (forceLightTheme) {
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right_light)
            } else if (forceDarkTheme) {
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right_dark)
            } else {
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_right)
            }
        } else if (neutralButton == null) {
            buttonPanel.removeView(button3_separator)
            if (forceLightTheme) {
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_light)
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right_light)
            } else if (forceDarkTheme) {
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_dark)
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right_dark)
            } else {
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left)
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right)
            }
        } else if (negativeButton == null) {
            buttonPanel.removeView(button1_separator)
            if (forceLightTheme) {
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_light)
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right_light)
            } else if (forceDarkTheme) {
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_dark)
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right_dark)
            } else {
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left)
                buttonPositive.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right)
            }
        } else if (positiveButton == null) {
            buttonPanel.removeView(button3_separator)
            if (forceLightTheme) {
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_light)
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right_light)
            } else if (forceDarkTheme) {
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left_dark)
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right_dark)
            } else {
                buttonNegative.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_left)
                buttonNeutral.setBackgroundResource(R.drawable.hud_background_ripple_bottom_button_rounded_right)
            }
        }
        // This runs after the corner chain. With no buttons at all, the first branch above has
        // already styled the positive button, which is removed here anyway.
        if (positiveButton != null) {
            buttonPositive.setText(positiveButton)
            buttonPositive.setOnClickListener {
                setResult(RESULT_POSITIVE_BUTTON)
                finish()
            }
        } else {
            buttonPanel.removeView(buttonPositive)
        }
        // With no buttons, the whole panel and the separator above it are collapsed, so only a
        // timer, the back press or the broadcast can close the dialog.
        if (positiveButton == null && negativeButton == null && neutralButton == null) {
            buttonPanel.visibility = View.GONE
            contentSeparator.visibility = View.GONE
        }
        // Each type keeps one title and at most one indicator. Warning and the three addon types
        // keep the centred title and neither indicator. Success keeps the left title with the
        // success indicator. Error keeps the left title with the warning indicator. Neutral keeps
        // only the left title.
        when (dialogType) {
            DIALOG_WARNING -> {
                if (forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_alert_light)
                } else if (forceDarkTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_alert_dark)
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_alert)
                }
                alertLayout.removeView(alertTitleLeft)
                alertLayout.removeView(success_indicator)
                alertLayout.removeView(warning_indicator)
            }
            DIALOG_SUCCESS -> {
                if (forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_success_light)
                } else if (forceDarkTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_success_dark)
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_success)
                }
                alertLayout.removeView(alertTitleCenter)
                alertLayout.removeView(warning_indicator)
            }
            DIALOG_ERROR -> {
                if (forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_warning_light)
                } else if (forceDarkTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_warning_dark)
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_warning)
                }
                alertLayout.removeView(alertTitleCenter)
                alertLayout.removeView(success_indicator)
            }
            DIALOG_NEUTRAL -> {
                if (forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_light)
                } else if (forceDarkTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_dark)
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title)
                }
                alertLayout.removeView(alertTitleCenter)
                alertLayout.removeView(success_indicator)
                alertLayout.removeView(warning_indicator)
            }
            DIALOG_ADDON_NAS -> {
                if (forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_nas_light)
                } else if (forceDarkTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_nas_dark)
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_nas)
                }
                alertLayout.removeView(alertTitleLeft)
                alertLayout.removeView(success_indicator)
                alertLayout.removeView(warning_indicator)
            }
            DIALOG_ADDON_PHOTOSERVICES -> {
                if (forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_photoservices_light)
                } else if (forceDarkTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_photoservices_dark)
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_photoservices)
                }
                alertLayout.removeView(alertTitleLeft)
                alertLayout.removeView(success_indicator)
                alertLayout.removeView(warning_indicator)
            }
            DIALOG_ADDON_AUTOTRANSFER -> {
                if (forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_autotransfer_light)
                } else if (forceDarkTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_autotransfer_dark)
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_autotransfer)
                }
                alertLayout.removeView(alertTitleLeft)
                alertLayout.removeView(success_indicator)
                alertLayout.removeView(warning_indicator)
            }
        }
        if (messageImageResource > 0) {
            message_image.visibility = View.VISIBLE
            message_image.setImageResource(messageImageResource)
        } else {
            message_image.visibility = View.GONE
        }
        if (hasProgressIndicator) {
            showProgressIndicator()
        }

        // 1000 / 250 ticks a second, for timerInSeconds seconds.
        if (timerInSeconds > 0) {
            // Worked example: timerInSeconds = 5 gives a 250 ms period and 5 * (1000 / 250) = 20
            // repetitions. On each tick, a positive secondsRemaining() refreshes the text;
            // otherwise the dialog closes with RESULT_TIMER.
            timerTask = PeriodicTask(
                {
                    // The lambda refers to the task through the timerTask field, not a captured
                    // value, so it checks the field for null before using it.
                    if (timerTask != null) {
                        if (timerTask!!.secondsRemaining() > 0) {
                            this@HUDAlertDialog.updateTimerText()
                        } else {
                            setResult(RESULT_TIMER)
                            finish()
                        }
                    }
                }, 250, timerInSeconds * (1000 / 250)
            )
            // The task starts repeating only after it has been stored in timerTask, so the first
            // tick finds the field set.
            timerTask!!.startRepeating()
        }

        // The same zoom animations are applied when the dialog opens and, through the finish
        // override, when it closes.
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }


    /**
     * Finishes on any broadcast it receives. It is registered only with the BROADCAST_CLOSE
     * filter. No result is set here, so the caller gets the Activity default, RESULT_CANCELED,
     * unless an earlier result was set.
     */
    private inner class CloseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            finish()
        }
    }

    /**
     * Initialised when the instance is constructed. onCreate registers this same object and
     * onDestroy unregisters it, so both calls must use this one reference.
     */
    private val _closeActivityReceiver: BroadcastReceiver = CloseActivityReceiver()

    /**
     * Unregister failures are logged instead of rethrown, so destruction finishes even when the
     * receiver was never registered or is already gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            ReceiverManager.unregisterReceiver(_closeActivityReceiver)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "))
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "))
        }

    }

    /**
     * Called by the window manager while the decor view is attached. When blur is enabled, it
     * switches the card to the blurred drawable for the current theme choice. It also drops the
     * card's elevation and zeroes its margins, and setLayoutParams makes the card lay out again
     * without the margins.
     */
    private val mCrossWindowBlurEnabledListener =
        Consumer { enabled: Boolean ->
            if (enabled) {
                if (forceLightTheme) {
                    backgroundView.setBackground(
                        ResourcesCompat.getDrawable(
                            resources,
                            PhotoSyncApp.getResourceForTheme(
                                R.drawable.hud_background_blurred_light,
                                R.drawable.hud_background_blurred_light
                            ),
                            null
                        )
                    )
                } else if (forceDarkTheme) {
                    backgroundView.setBackground(
                        ResourcesCompat.getDrawable(
                            resources,
                            PhotoSyncApp.getResourceForTheme(
                                R.drawable.hud_background_blurred_dark,
                                R.drawable.hud_background_blurred_dark
                            ),
                            null
                        )
                    )
                } else {
                    backgroundView.setBackground(
                        ResourcesCompat.getDrawable(
                            resources,
                            PhotoSyncApp.getResourceForTheme(
                                R.drawable.hud_background_blurred_light,
                                R.drawable.hud_background_blurred_dark
                            ),
                            null
                        )
                    )
                }
                backgroundView.setCardElevation(0f)
                // The margins are changed on the card's existing params object, and setting it
                // back makes the change take effect.
                val layoutParams = backgroundView.layoutParams
                (layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
                backgroundView.setLayoutParams(layoutParams)
            }
        }

    /**
     * The visibility change is launched on uiScope, not set directly. onCreate calls this when the
     * PROGRESS_INDICATOR extra is true.
     */
    private fun showProgressIndicator() {
        uiScope.launch {
            progressIndicator.visibility = View.VISIBLE
        }
    }

    @Suppress("unused")
    private fun hideProgressIndicator() {
        uiScope.launch {
            progressIndicator.visibility = View.GONE
        }
    }

    /**
     * Called from the timer callback, so the text change is launched on uiScope. It reads
     * secondsRemaining() when the coroutine runs, not when the tick fired. Example: "Closing in %d
     * s" with 3 remaining shows "Closing in 3 s".
     */
    private fun updateTimerText() {
        uiScope.launch {
            if (messageText != null && timerTask != null) {
                message.setText(String.format(messageText!!, timerTask!!.secondsRemaining()))
            }
        }
    }

    /**
     * Back is reported as RESULT_NEGATIVE_BUTTON even when no negative button is shown.
     */
    override fun backPressed() {
        setResult(RESULT_NEGATIVE_BUTTON)
        finish()
    }

    /**
     * Every exit path applies the closing animation here, including the receiver and the timer,
     * because they all call finish().
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
    }

    /**
     * The result codes 10 to 13 don't collide with Activity.RESULT_OK (-1) or RESULT_CANCELED (0),
     * so a caller can tell a button, back or timer exit apart from a broadcast close.
     */
    companion object {
        val TAG: String = "HUDAlertDialog"
        /**
         * These are dialog type values for the DIALOG_TYPE extra. The value 4 is not defined, so
         * the header when has no branch for it.
         */
        const val DIALOG_WARNING = 0
        const val DIALOG_SUCCESS = 1
        const val DIALOG_ERROR = 2
        const val DIALOG_NEUTRAL = 3
        const val DIALOG_ADDON_NAS = 5
        const val DIALOG_ADDON_PHOTOSERVICES = 6
        const val DIALOG_ADDON_AUTOTRANSFER = 7
        const val RESULT_POSITIVE_BUTTON = 10
        const val RESULT_NEGATIVE_BUTTON = 11
        const val RESULT_NEUTRAL_BUTTON = 12
        const val RESULT_TIMER = 13
        /**
         * These are Intent extra keys. Callers must store the types that the getters read: Strings
         * for the texts, Ints for the type, timer and image, and Booleans for the theme and
         * progress flags. A value stored with the wrong type reads as the getter's default.
         */
        const val TEXT_TITLE = "ttitle"
        const val TEXT_NEUTRAL_BUTTON = "tneutral"
        const val TEXT_NEGATIVE_BUTTON = "tnegative"
        const val TEXT_POSITIVE_BUTTON = "tpositive"
        const val DIALOG_TYPE = "dialogtype"
        const val TEXT_MESSAGE = "tmessage"
        const val BOOLEAN_FORCE_LIGHT_THEME = "bforcelight"
        const val BOOLEAN_FORCE_DARK_THEME = "bforcedark"
        const val INT_TIMER_IN_SECONDS = "itimersec"
        const val INT_MESSAGE_IMAGE = "iimage"
        const val PROGRESS_INDICATOR = "bprogress"
        const val BOOL_FORCE_LIGHT_THEME = "forcelight"
        /**
         * The intent action for the close receiver. Delivering an Intent with this action to the
         * registered receiver finishes the dialog.
         */
        const val BROADCAST_CLOSE = "alertdialog-close-broadcast"
    }
}
