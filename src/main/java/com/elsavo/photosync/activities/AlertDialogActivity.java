/*
 * Shows a themed modal alert that is built entirely from Intent extras and reports how it was
 * closed through setResult. onCreate inflates the layout and reads the title, message, button
 * labels, dialog type, image and result codes from the launching Intent. It then removes whichever
 * buttons, separators, titles and indicators those extras leave unused. The three buttons, the
 * back key and an optional countdown each set a result code and close through finish, which plays
 * the zoom transition. With a timer, a PeriodicTask ticks every 250 ms, rewrites the message with
 * the seconds left, and closes the dialog with the timer result when none remain.
 */
package com.elsavo.photosync.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.photosync.PeriodicTask;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

import me.grantland.widget.AutofitTextView;

/**
 * Callers put extras keyed by the constants below and read the chosen action from the activity
 * result. Every extra is optional: a missing button label removes that button, and missing result
 * codes fall back to the RESULT_* defaults.
 */
public class AlertDialogActivity extends AppCompatActivity {
    public static final String TAG = "AlertDialogActivity";
    public static final int ACTIVITY_ID = 2943;
    /**
     * Keys for the Intent extras read in onCreate. TEXT_NEGATIVE_BUTTON labels button1,
     * TEXT_POSITIVE_BUTTON labels button2 and TEXT_NEUTRAL_BUTTON labels button3.
     */
    public static final String TEXT_NEGATIVE_BUTTON = "tnegative";
    public static final String TEXT_POSITIVE_BUTTON = "tpositive";
    public static final String TEXT_NEUTRAL_BUTTON = "tneutral";
    public static final String TEXT_MESSAGE = "tmessage";
    public static final String TEXT_TITLE = "ttitle";
    public static final String DIALOG_TYPE = "dialogtype"; // WARNING/ERROR/ETC.
    public static final String BOOL_FORCE_LIGHT_THEME = "forcelight";
    /**
     * Result-code keys: a value above zero replaces the matching RESULT_* default, while zero, a
     * negative value or an absent key keeps the default.
     */
    public static final String INT_POSITIVE_RESULT = "ipositive";
    public static final String INT_NEGATIVE_RESULT = "inegative";
    public static final String INT_NEUTRAL_RESULT = "ineutral";
    /**
     * When this is above zero, TEXT_MESSAGE is used as a String.format pattern that receives the
     * remaining seconds, and the INT_TIMER_RESULT value (default 0) is the code set when the count
     * runs out.
     */
    public static final String INT_TIMER_IN_SECONDS = "itimersec";
    public static final String INT_TIMER_RESULT = "itimerres";
    /**
     * Drawable resource id for message_image; any value above zero makes the image visible,
     * otherwise the view is set to GONE.
     */
    public static final String INT_MESSAGE_IMAGE = "iimage";

    /**
     * Values for DIALOG_TYPE; each one picks a title background and decides which title and
     * indicator views onCreate keeps.
     */
    public static final int DIALOG_WARNING = 0;
    public static final int DIALOG_SUCCESS = 1;
    public static final int DIALOG_ERROR = 2;

    public static final int DIALOG_ADDON_ALL = 3;
    public static final int DIALOG_ADDON_AUTOTRANSFER = 4;
    public static final int DIALOG_ADDON_NAS = 5;
    public static final int DIALOG_ADDON_PHOTOSERVICES = 6;

    /**
     * Default codes for the negative, positive and neutral buttons; the back key also returns the
     * negative code.
     */
    public static final int RESULT_POSITIVE_BUTTON = 10;
    public static final int RESULT_NEGATIVE_BUTTON = 11;
    public static final int RESULT_NEUTRAL_BUTTON = 12;
    private androidx.appcompat.widget.LinearLayoutCompat alertLayout;
    private android.widget.Button button2;
    private androidx.appcompat.widget.LinearLayoutCompat contentPanel;
    private android.widget.TextView message;
    private android.widget.Button button3;
    private android.widget.Button button1;
    private androidx.appcompat.widget.LinearLayoutCompat buttonPanel;
    private android.widget.ImageView message_image;
    private android.view.View button3_separator;
    private android.view.View button1_separator;
    private android.view.View content_separator;
    private  androidx.appcompat.widget.AppCompatTextView alertTitleLeft;
    private androidx.appcompat.widget.AppCompatTextView alertTitleCenter;
    private android.widget.ImageView success_indicator;
    private android.widget.ImageView warning_indicator;

    /**
     * Filled from the extras in onCreate; a forced light theme overrides the app's dark theme for
     * this dialog's colours and backgrounds.
     */
    private boolean forceLightTheme = false;
    private int positiveResult;
    private int negativeResult;
    private int neutralResult;
    private int timerInSeconds = 0;
    private int timerResult = 0;
    /**
     * Kept as the raw pattern so each timer tick can re-format it with the new seconds count.
     */
    private String messageText = "";

    /**
     * Stays null unless a timer above zero was requested.
     */
    private PeriodicTask timerTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Load Theme Style
        setTheme(PhotoSyncApp.getApp().getThemeStyle(3)); // Alert Dialog

        // The theme is set before super.onCreate and setContentView so the inflated views pick up
        // its styles.
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Touches outside the window do not close it, so only the buttons, the back key or the
        // timer end the dialog.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.hud_alertdialog);

        // The casts must match the view types in hud_alertdialog, or a ClassCastException is
        // thrown here.
        this.alertLayout = (androidx.appcompat.widget.LinearLayoutCompat) this.findViewById(R.id.alertLayout);
        this.contentPanel = (androidx.appcompat.widget.LinearLayoutCompat) this.findViewById(R.id.contentPanel);
        this.alertTitleLeft = (androidx.appcompat.widget.AppCompatTextView) this.findViewById(R.id.alertTitleLeft);
        this.alertTitleCenter = (androidx.appcompat.widget.AppCompatTextView) this.findViewById(R.id.alertTitleCenter);
        this.message = (android.widget.TextView) this.findViewById(R.id.message);
        this.button1 = (android.widget.Button) this.findViewById(R.id.button1);
        this.button2 = (android.widget.Button) this.findViewById(R.id.button2);
        this.button3 = (android.widget.Button) this.findViewById(R.id.button3);
        this.success_indicator = (android.widget.ImageView) this.findViewById(R.id.success_indicator);
        this.warning_indicator = (android.widget.ImageView) this.findViewById(R.id.warning_indicator);
        this.message_image = (android.widget.ImageView) this.findViewById(R.id.message_image);
        this.button1_separator = this.findViewById(R.id.button1_separator);
        this.button3_separator = this.findViewById(R.id.button3_separator);
        this.content_separator = this.findViewById(R.id.content_separator);
        this.buttonPanel = (androidx.appcompat.widget.LinearLayoutCompat) this.findViewById(R.id.buttonPanel);

        Intent extras = getIntent();
        // Both timer extras default to 0, which means no countdown and a result of 0 if one were
        // to fire.
        timerInSeconds = extras.getIntExtra(INT_TIMER_IN_SECONDS, 0);
        timerResult = extras.getIntExtra(INT_TIMER_RESULT, 0);
        forceLightTheme = extras.getBooleanExtra(BOOL_FORCE_LIGHT_THEME, false);

        // The title goes into both title views; the dialog-type switch below removes one of them.
        alertTitleLeft.setText(extras.getStringExtra(TEXT_TITLE));
        alertTitleCenter.setText(extras.getStringExtra(TEXT_TITLE));
        messageText = extras.getStringExtra(TEXT_MESSAGE);

        // With a timer, the message is a format pattern, e.g. "Closing in %d s" with 5 seconds
        // becomes "Closing in 5 s"; without one, it is shown as given.
        if (timerInSeconds > 0) {
            message.setText(String.format(messageText, timerInSeconds));
        } else {
            message.setText(messageText);
        }

        // The light button colours and light separator colours are used whenever light is forced;
        // otherwise the buttons take the current theme's colour list and the separators keep their
        // layout colour.
        if (forceLightTheme) {
            button1.setTextColor(PhotoSyncApp.getApp().buttonColorStateListLight());
            button2.setTextColor(PhotoSyncApp.getApp().buttonColorStateListLight());
            button3.setTextColor(PhotoSyncApp.getApp().buttonColorStateListLight());

            content_separator.setBackgroundResource(R.color.TBHUDSeparatorColorLight);
            button1_separator.setBackgroundResource(R.color.TBHUDSeparatorColorLight);
            button3_separator.setBackgroundResource(R.color.TBHUDSeparatorColorLight);
        } else {
            // Always fetch the current theme's buttonColorStateList
            button1.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
            button2.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
            button3.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
        }

        // Dark or light backgrounds for the button and content panels
        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK && !forceLightTheme) {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
            contentPanel.setBackgroundResource(R.color.TBColorTypeActionMenuBackgroundDark);
            message.setTextColor(getResources().getColor(R.color.TBAlertDialogNormalTextColorDark));
        } else {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
            contentPanel.setBackgroundResource(R.color.TBColorTypeActionMenuBackgroundLight);
            message.setTextColor(getResources().getColor(R.color.TBAlertDialogNormalTextColorLight));
        }

        // A null label removes the button from the panel instead of hiding it, so the remaining
        // buttons take up its space.
        if (extras.getStringExtra(TEXT_NEUTRAL_BUTTON) == null) {
            buttonPanel.removeView(button3);
        } else {
            button3.setText(extras.getStringExtra(TEXT_NEUTRAL_BUTTON));
        }

        if (extras.getStringExtra(TEXT_NEGATIVE_BUTTON) == null) {
            buttonPanel.removeView(button1);
        } else {
            button1.setText(extras.getStringExtra(TEXT_NEGATIVE_BUTTON));
        }

        // Separators are removed according to which labels are missing: any two missing removes
        // both, neutral alone missing removes button3_separator, negative alone removes
        // button1_separator, and positive alone removes button3_separator. For example, negative
        // "Cancel" and positive "OK" with no neutral reach the fourth branch and only
        // button3_separator goes. With all three labels set, no branch matches and both separators
        // stay.
        if (extras.getStringExtra(TEXT_NEGATIVE_BUTTON) == null && extras.getStringExtra(TEXT_NEUTRAL_BUTTON) == null) {
            // If negative and neutral are not set then remove both separators
            buttonPanel.removeView(button1_separator);
            buttonPanel.removeView(button3_separator);
        } else if (extras.getStringExtra(TEXT_POSITIVE_BUTTON) == null && extras.getStringExtra(TEXT_NEUTRAL_BUTTON) == null) {
            // If positive and neutral are not set then remove both separators
            buttonPanel.removeView(button1_separator);
            buttonPanel.removeView(button3_separator);
        } else if (extras.getStringExtra(TEXT_POSITIVE_BUTTON) == null && extras.getStringExtra(TEXT_NEGATIVE_BUTTON) == null) {
            // If positive and negative are not set then remove both separators
            buttonPanel.removeView(button1_separator);
            buttonPanel.removeView(button3_separator);
        } else if (extras.getStringExtra(TEXT_NEUTRAL_BUTTON) == null) {
            // Only neutral is not set, then remove the 3rd separator
            buttonPanel.removeView(button3_separator);
        } else if (extras.getStringExtra(TEXT_NEGATIVE_BUTTON) == null) {
            // Only the negative button is not there, then remove first separator
            buttonPanel.removeView(button1_separator);
        } else if (extras.getStringExtra(TEXT_POSITIVE_BUTTON) == null) {
            // Only the positive button is not there, then remove the 3rd separator
            buttonPanel.removeView(button3_separator);
        }

        // Removing button2 after the separator checks is harmless, because each removal targets a
        // view object, not a position.
        if (extras.getStringExtra(TEXT_POSITIVE_BUTTON) == null) {
            buttonPanel.removeView(button2);
        } else {
            button2.setText(extras.getStringExtra(TEXT_POSITIVE_BUTTON));
        }

        // An absent DIALOG_TYPE is treated as a warning. A value outside 0 to 6 matches no case,
        // so both titles and both indicators stay and alertLayout keeps its layout background.
        switch (extras.getIntExtra(DIALOG_TYPE, DIALOG_WARNING)) {
            case DIALOG_WARNING:
                if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK && !forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_alert_dark);
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_alert_light);
                }

                // A warning uses the centred title with no indicator, so the left title and both
                // indicators are removed.
                alertLayout.removeView(alertTitleLeft);
                alertLayout.removeView(success_indicator);
                alertLayout.removeView(warning_indicator);
                break;
            // A success keeps the left title next to the success indicator.
            case DIALOG_SUCCESS:
                if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK && !forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_success_dark);
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_success_light);
                }

                alertLayout.removeView(alertTitleCenter);
                alertLayout.removeView(warning_indicator);
                break;
            // An error uses the warning title drawables and keeps the warning indicator with the
            // left title.
            case DIALOG_ERROR:
                if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK && !forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_warning_dark);
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_warning_light);
                }

                alertLayout.removeView(alertTitleCenter);
                alertLayout.removeView(success_indicator);
                break;
            // The three add-on types handle views as success does: left title plus success
            // indicator, each with its own background.
            case DIALOG_ADDON_ALL:
                if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK && !forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_all_dark);
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_all_light);
                }

                alertLayout.removeView(alertTitleCenter);
                alertLayout.removeView(warning_indicator);
                break;
            case DIALOG_ADDON_AUTOTRANSFER:
                if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK && !forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_autotransfer_dark);
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_autotransfer_light);
                }

                alertLayout.removeView(alertTitleCenter);
                alertLayout.removeView(warning_indicator);
                break;
            case DIALOG_ADDON_NAS:
                if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK && !forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_nas_dark);
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_nas_light);
                }

                alertLayout.removeView(alertTitleCenter);
                alertLayout.removeView(warning_indicator);
                break;
            case DIALOG_ADDON_PHOTOSERVICES:
                if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK && !forceLightTheme) {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_photoservices_dark);
                } else {
                    alertLayout.setBackgroundResource(R.drawable.hud_title_addon_photoservices_light);
                }

                alertLayout.removeView(alertTitleCenter);
                alertLayout.removeView(warning_indicator);
                break;
        }

        // The same extra is read again to get the resource id once it is known to be positive.
        if (extras.getIntExtra(INT_MESSAGE_IMAGE, 0) > 0) {
            message_image.setVisibility(View.VISIBLE);
            message_image.setImageResource(extras.getIntExtra(INT_MESSAGE_IMAGE, 0));
        } else {
            message_image.setVisibility(View.GONE);
        }

        // Each button's code comes from its extra only when that value is above zero, e.g. an
        // INT_POSITIVE_RESULT of 0 yields RESULT_POSITIVE_BUTTON (10).
        if (extras.getIntExtra(INT_POSITIVE_RESULT, 0) > 0) {
            positiveResult = extras.getIntExtra(INT_POSITIVE_RESULT, 0);
        } else {
            positiveResult = RESULT_POSITIVE_BUTTON;
        }

        if (extras.getIntExtra(INT_NEGATIVE_RESULT, 0) > 0) {
            negativeResult = extras.getIntExtra(INT_NEGATIVE_RESULT, 0);
        } else {
            negativeResult = RESULT_NEGATIVE_BUTTON;
        }

        if (extras.getIntExtra(INT_NEUTRAL_RESULT, 0) > 0) {
            neutralResult = extras.getIntExtra(INT_NEUTRAL_RESULT, 0);
        } else {
            neutralResult = RESULT_NEUTRAL_BUTTON;
        }

        // The task runs every 250 ms. Its last argument is timerInSeconds times 4, the number of
        // 250 ms ticks per second, so a 5-second timer passes 20.
        if (timerInSeconds > 0) {
            timerTask = new PeriodicTask(new Runnable() {
                @Override
                public void run() {
                    // The runnable reads the timerTask field, which is assigned before
                    // startRepeating is called.
                    if (timerTask.secondsRemaining() > 0) {
                        updateTimerText();
                    } else {
                        // Closes window when timer task runs out
                        setResult(timerResult);
                        // Going through finish here also plays the closing transition.
                        finish();
                    }
                }
            }, 250, timerInSeconds * (1000 / 250));
            // Repeating starts only after the task is stored in timerTask.
            timerTask.startRepeating();
        }

        // Plays the zoom animation when the dialog opens.
        overridePendingTransition( R.anim.zoom_in, R.anim.zoom_out);
    }

    /**
     * Re-formats messageText with the current remaining seconds and hands the view update to
     * PhotoSyncApp.runOnUIThread.
     */
    private void updateTimerText() {
        PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                message.setText(String.format(messageText, timerTask.secondsRemaining()));
            }
        });
    }

    /**
     * Every close path in this class calls finish, so each one plays the zoom transition.
     */
    @Override
    public void finish() {
                super.finish();
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The back key counts as the negative choice even when button1 was removed for lack of a
     * label.
     */
    @Override
    public void onBackPressed() {
        setResult(negativeResult);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * button1 is the negative button. The public void (View) signature is the form that layout
     * onClick attributes require.
     */
    public void button1Click(View v) {
        setResult(negativeResult);
        finish();
    }

    /**
     * button2 is the positive button; it returns positiveResult, which is RESULT_POSITIVE_BUTTON
     * unless the caller overrode it.
     */
    public void button2Click(View v) {
        setResult(positiveResult);
        finish();
    }

    /**
     * button3 is the neutral button; it returns neutralResult, which is RESULT_NEUTRAL_BUTTON
     * unless the caller overrode it.
     */
    public void button3Click(View v) {
        setResult(neutralResult);
        finish();
    }
}
