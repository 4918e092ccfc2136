/*
 * Shows a dialog-style progress screen for a media send and acts as the SendListener that receives
 * counter, progress, timer, message, warning and abortion callbacks from the sending code.
 * onCreate reads the intent extras and resolves the target PhotoSyncService, either from the
 * stored autotransfer target id or by title. It then either builds a new SendManager with this
 * activity as listener or, when woken from autotransfer, subscribes to the app-wide send manager.
 * Most callbacks that touch views post their work through runOnUiThread. A ViewSwitcher alternates
 * between the cancel button panel and a countdown panel, whose own cancel button replays a
 * Runnable supplied through setCallDelayed.
 */
package com.elsavo.photosync.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.elsavo.android.Foreground;
import com.elsavo.photosync.NotificationHelper;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.autotransfer.AutotransferManager;
import com.elsavo.photosync.data.PhotoSyncService;
import com.elsavo.photosync.glide.GlideApp;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.sending.SendManager;
import com.elsavo.photosync.services.SendListener;
import com.elsavo.photosync.settings.AppPreferences;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import org.apache.log4j.Logger;

public class SendHUD extends AppCompatActivity implements SendListener {
    public static final int ACTIVITY_ID = 24623;
    /**
     * Set by either cancel button and reported through isCanceled(); onTransferAbortion also reads
     * it, so no error dialog appears after the user has cancelled.
     */
    private boolean isCanceled;
    private int transferredVideos;
    private int transferredPhotos;
    private TextView transferProgressTitle;
    private TextView transferSendTitle;
    private TextView transferSendNOfM;
    private TextView transferFile;
    private TextView extraMessage;
    private TextView transferFilePercent;
    private TextView transferSendingToDevice;
    private ViewSwitcher viewSwitcher;
    private RoundCornerProgressBar transferProgressBar;
    private ImageView thumbnail;
    /**
     * Closes the app-wide hidden action menu, if one is registered, and clears the app's reference
     * to it before this activity finishes.
     */
    protected void finishSendHUD() {
        if (PhotoSyncApp.getApp().getHiddenActionMenu() != null) {
            // hide the hidden action button menu
            PhotoSyncApp.getApp().getHiddenActionMenu().finish();
            PhotoSyncApp.getApp().setHiddenActionMenu(null);
        }
        finish();
    }
    private TextView wolMessage;
    private TextView wolCountdown;
    private LinearLayout wolPanel;
    private RelativeLayout contentPanel;
    private Button cancelButton;
    private Button cancelWoLButton;
    private LinearLayout buttonPanel;
    private ProgressBar waitingProgress;

    /**
     * True when launched by the autotransfer flow. The HUD then subscribes to the app-wide send
     * manager instead of creating one, and cancelling also clears the queued autotransfer entries.
     */
    private boolean wakefromautotransfer;
    private double filePercent;
    /**
     * fileNumber is 1-based and is set, together with fileTotal, by onUploadCounterChange;
     * onUploadProgress combines both into the overall percentage held in filePercent.
     */
    private int fileNumber;
    private int fileTotal;
    /**
     * Keeps more than one abort dialog from being shown; it is reset when onActivityResult sees
     * the dialog's result code.
     */
    private boolean alertDialogStarted;
    private String receivingDevice;
    private SendManager transferManager;
    /**
     * Supplied by the sender through setCallDelayed; the WoL cancel button clears the handler's
     * pending callbacks and posts callDelayed at once.
     */
    private Runnable callDelayed = null;
    private Handler delayedHandler = null;
    /**
     * At most one countdown is kept here: a new one cancels the previous one, and onHideTimer, the
     * WoL cancel button and onDestroy stop it.
     */
    private CountDownTimer countDownTimer = null;
    public static final String TAG = "SendHUD";

    @Override
    public boolean isCanceled() {
        return this.isCanceled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.isCanceled = false;
        this.alertDialogStarted = false;

		// The theme must be applied before super.onCreate so the layout inflated below uses it.
		setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
        super.onCreate(savedInstanceState);
        Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "Start send HUD");
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // prevent dismissing the dialog by touching outside
        setFinishOnTouchOutside(false);
        setContentView(R.layout.hud_sending);
        // Keeps the display awake for as long as this window is shown, so a long transfer is not
        // interrupted by the screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        thumbnail = findViewById(R.id.thumbnail);
        transferProgressTitle = findViewById(R.id.transfer_progress_title);
        transferSendTitle = findViewById(R.id.transfer_send);
        transferSendNOfM = findViewById(R.id.transfer_send_n_of_m);
        transferFile = findViewById(R.id.transfer_file);
        extraMessage = findViewById(R.id.extra_message);
        wolMessage = findViewById(R.id.wol_message);
        wolCountdown = findViewById(R.id.wol_countdown);
        transferFilePercent = findViewById(R.id.transfer_file_percent);
        transferSendingToDevice = findViewById(R.id.transfer_sending_to_device);
        viewSwitcher = findViewById(R.id.viewswitcher);
        transferProgressBar = findViewById(R.id.transfer_progressbar);
        cancelButton = findViewById(R.id.btn_cancel);
        cancelWoLButton = findViewById(R.id.btn_cancel_wol);
        buttonPanel = findViewById(R.id.buttonPanel);
        wolPanel = findViewById(R.id.wolpanel);
        contentPanel = findViewById(R.id.transfer_data);
        waitingProgress = findViewById(R.id.waiting_progressbar);

        transferredPhotos = 0;
        transferredVideos = 0;

        // quicktransfer and autotransfer arrive as 0/1 ints and are turned into booleans for
        // SendManager; service carries a service title that is used when the HUD is not woken from
        // autotransfer.
        wakefromautotransfer = getIntent().getBooleanExtra("wakefromautotransfer", false);
        int quickTransfer = getIntent().getIntExtra("quicktransfer",0);
        int autoTransfer = getIntent().getIntExtra("autotransfer",0);
        String serviceToReceiveMedia = getIntent().getStringExtra("service");

        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
            transferProgressTitle.setBackgroundResource(R.drawable.hud_title_dark);
        } else {
            transferProgressTitle.setBackgroundResource(R.drawable.hud_title_light);
        }

        // Debug mode 1 fills the HUD with fixed sample figures and returns before any service
        // lookup or SendManager creation, so no transfer is started from this branch.
        if (PhotoSyncPrefs.getInstance().getDebugMode() == 1) {
            transferProgressTitle.setText(R.string.transfer_progress);
            transferSendTitle.setVisibility(View.VISIBLE);
            transferSendNOfM.setVisibility(View.VISIBLE);
            transferFile.setVisibility(View.VISIBLE);
            transferFilePercent.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.VISIBLE);

            cancelButton.setText(R.string.cancel);
            cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Unlike the handler in the normal branch, this one neither finishes the HUD
                    // nor stops the autotransfer manager.
                    isCanceled = true;
                    if (PhotoSyncApp.getApp().getSendProvider() != null)
                        PhotoSyncApp.getApp().getSendProvider().cancel();
                    if (wakefromautotransfer) AppPreferences.INSTANCE.deleteQueuedAutotransferEntries();
                }
            });
            // Fixed sample values: the bar is at 68, the label shows 12.5 % and the counter shows
            // 4 of 6.
            transferProgressBar.setProgress(68);
            double numfiles = 4.0;
            double totalfiles = 6.0;
            transferFilePercent.setText(String.format("%1$.1f %%", 12.5));
            transferSendNOfM.setText(String.format(getResources().getString(R.string.n_of_m), (int)numfiles, (int)totalfiles));
            // The service extra picks which sample device name is shown; any other value leaves
            // the text as it was laid out.
            if (serviceToReceiveMedia.toLowerCase().equals("ios")) {
                transferSendingToDevice.setText(String.format(getResources().getString(R.string.sending_to), "Alex's Galaxy S5"));
            } else if (serviceToReceiveMedia.toLowerCase().equals("computer")){
                transferSendingToDevice.setText(String.format(getResources().getString(R.string.sending_to), "Sam's Laptop"));
            }
            thumbnail.setImageResource(R.drawable.screenshot_thumbnail);
            return;
        } else {
            PhotoSyncService serviceToSendMedia = null;
            if (wakefromautotransfer) {
                // In autotransfer mode the target is stored as a numeric service id string, which
                // is parsed and looked up; a NullPointerException during this lookup finishes the
                // HUD.
                try{
                    String serviceToReceiveFromSender = AppPreferences.INSTANCE.getAutotransfer().getTarget();
                    serviceToSendMedia = AppPreferences.INSTANCE.serviceWithId(Long.parseLong(serviceToReceiveFromSender));
                } catch (NullPointerException npe) {
                    finishSendHUD();
                }
            } else {
                serviceToSendMedia = AppPreferences.INSTANCE.serviceWithTitle(serviceToReceiveMedia);
            }
            if (serviceToSendMedia != null) {
                Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "Send service is " + serviceToSendMedia.getTitle());
                // Only non-web services start in the searching-for-devices state;
                // onStartTransferFile switches to the transfer view when a file begins.
                if (!serviceToSendMedia.isWebService()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWaiting();
                        }
                    });
                }
            } else {
                Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "Send service was not determined");
            }
            if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
                buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
            } else {
                buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
            }
            // Per-file details stay hidden until onStartTransfer makes them visible.
            transferSendTitle.setVisibility(View.INVISIBLE);
            transferSendNOfM.setVisibility(View.INVISIBLE);
            transferFile.setVisibility(View.INVISIBLE);
            transferFilePercent.setVisibility(View.INVISIBLE);
            thumbnail.setVisibility(View.INVISIBLE);

            cancelButton.setText(R.string.cancel);
            cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancels the active send provider. For autotransfer it also drops the queued
                    // entries and stops the autotransfer manager, and then it closes the HUD.
                    isCanceled = true;
                    if (PhotoSyncApp.getApp().getSendProvider() != null)
                        PhotoSyncApp.getApp().getSendProvider().cancel();
                    if (wakefromautotransfer) {
                        AppPreferences.INSTANCE.deleteQueuedAutotransferEntries();
                        AutotransferManager.INSTANCE.stopAutoTransfer();
                    }
                    SendHUD.this.finishSendHUD();
                }
            });

            cancelWoLButton.setText(R.string.cancel);
            cancelWoLButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
            cancelWoLButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dropping the handler's pending callbacks and the countdown, then posting
                    // callDelayed right away, skips the rest of the wait.
                    if (delayedHandler != null) {
                        delayedHandler.removeCallbacksAndMessages(null);
                    }

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // show cancel button again
                            if (viewSwitcher.getCurrentView() == wolPanel)
                                viewSwitcher.showPrevious();
                        }
                    });

                    // call the connection again
                    if (callDelayed != null) {
                        new Handler().post(callDelayed);
                    }
                }
            });

            if (!wakefromautotransfer) {
                // For a send started by the user, a fresh SendManager is built from the resolved
                // service and the two intent flags, where a value of 1 means true.
                transferManager = new SendManager(serviceToSendMedia, autoTransfer == 1, quickTransfer ==1, SendHUD.this, SendHUD.this);
            } else {
                // When woken from autotransfer, the HUD joins the app-wide manager instead of
                // creating one, and it calls onStartTransfer itself to reveal the detail fields.
                if (PhotoSyncApp.getApp().getSendManager() != null) {
                    PhotoSyncApp.getApp().getSendManager().addListener(SendHUD.this);
                }
                onStartTransfer();

                // update device name
                try {
                    // The destination name comes from the provider's service configuration; if
                    // anything in that chain is null, the generic sending text is shown instead.
                    if (PhotoSyncApp.getApp().getSendProvider() != null)
                        transferSendingToDevice.setText(String.format(getResources().getString(R.string.sending_to), PhotoSyncApp.getApp().getSendProvider().getDestinationServiceConfiguration().getConfigurationIdentifier()));
                } catch (NullPointerException npe) {
                    transferSendingToDevice.setText(getResources().getString(R.string.sending));
                }
            }
        }

        // Opens with the same zoom animation that finish() uses when the HUD closes.
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

    @Override
    public void setCallDelayed(Handler delayedHandler, Runnable callDelayed) {
        this.delayedHandler = delayedHandler;
        this.callDelayed = callDelayed;
    }

    /**
     * Swaps the transfer content for the waiting progress bar and the searching title;
     * showTransfer reverses these same three changes.
     */
    public void showWaiting() {
        waitingProgress.setVisibility(View.VISIBLE);
        contentPanel.setVisibility(View.GONE);
        transferProgressTitle.setText(R.string.searching_for_devices_title);
    }

    public void showTransfer() {
        waitingProgress.setVisibility(View.GONE);
        contentPanel.setVisibility(View.VISIBLE);
        transferProgressTitle.setText(R.string.transfer_progress);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
	}

    @Override
    protected void onStop() {
        // The app's receiving flag is set while this HUD is started and cleared when it stops.
        PhotoSyncApp.getApp().setReceiving(false);
        super.onStop();
    }

    @Override
    protected void onStart() {
        PhotoSyncApp.getApp().setReceiving(true);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the current send provider react to the HUD returning to the foreground.
        if (PhotoSyncApp.getApp().getSendProvider() != null)
            PhotoSyncApp.getApp().getSendProvider().onResumeHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStartTransferFile(final MediaFile currentFile) {
        runOnUiThread(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                // Every file start leaves the waiting state; later calls just apply the same
                // visibility again.
                showTransfer();
            }
        });
    }

    @Override
    public void onUploadProgress(final MediaFile file, final double percent) {
        // Overall percent is 100 times (finished files plus the fraction of the current file)
        // divided by the total. For file 3 of 4 at percent 0.5 that is 100 * (0.5/4 + 2/4) = 62.5,
        // so the bar shows 62 while the label shows the current file's 50.0 %.
        filePercent = 100 * ((percent / (1.0 * fileTotal)) + ((1.0 * (fileNumber - 1)) / (1.0 * fileTotal)));

        runOnUiThread(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                transferProgressBar.setProgress((int)filePercent);
                transferFilePercent.setText(String.format("%1$.1f %%", (100 * percent)));
            }
        });
    }

    @Override
    public void onUploadCounterChange(int nof, int outOf) {
        // Stored before posting, so the next onUploadProgress computes with the new counter.
        this.fileNumber = nof;
        this.fileTotal = outOf;
        runOnUiThread(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                transferSendTitle.setText(R.string.total_colon);
                // A total of 0 blanks the counter and the percent; otherwise the counter shows n
                // of m and the percent starts again at 0.0 % for the new file.
                if (fileTotal == 0) {
                    transferSendNOfM.setText("");
                    transferFilePercent.setText("");
                } else {
                    transferSendNOfM.setText(String.format(getResources().getString(R.string.n_of_m), fileNumber, fileTotal));
                    transferFilePercent.setText(String.format("%1$.1f %%", 0.0f));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so its ticks no longer update views after the activity is destroyed.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onDeviceNameChange(String deviceName) {
        // Kept in a field that the posted runnable reads when it runs on the UI thread.
        receivingDevice = deviceName;

        runOnUiThread(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                transferSendingToDevice.setText(String.format(getResources().getString(R.string.sending_to), receivingDevice));
            }
        });
    }

    @Override
    public void onStartTransfer() {
        // Clears errors left from an earlier run, so the check in onStopTransfer only sees
        // warnings collected during this transfer.
        PhotoSyncApp.getApp().clearTransferErrors();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                transferSendTitle.setText(R.string.total_colon);
                transferSendTitle.setVisibility(View.VISIBLE);
                transferSendNOfM.setVisibility(View.VISIBLE);
                transferFile.setVisibility(View.VISIBLE);
                transferFilePercent.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.VISIBLE);
          }
        });
    }

    @Override
    public void onStopTransfer() {
        // present errors screen if there were errors that are reported
        if (PhotoSyncApp.getApp().getTransferErrors().size() > 0 && Foreground.get().isForeground()) {
            // The error HUD is started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            Intent i = new Intent(PhotoSyncApp.getAppContext(), TransferErrorHUD.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PhotoSyncApp.getAppContext().startActivity(i);
        }
        // The HUD closes whether or not the error screen was opened.
        finishSendHUD();
    }

    @Override
    public void onShowTimerWithMessage(final String mes, final int seconds) {
        runOnUiThread(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                wolMessage.setVisibility(View.VISIBLE);
                wolMessage.setText(mes);
                wolCountdown.setVisibility(View.VISIBLE);
                wolCountdown.setText(String.format(getResources().getString(R.string.wol_countdown), seconds));
                // hide cancel button, show wol panel
                if (viewSwitcher.getCurrentView() == buttonPanel)
                    viewSwitcher.showNext();
            }
        });

        // Replaces any running countdown with one that ticks every 500 ms for the given seconds.
        // Ticks only update the label while the countdown panel is showing, and the value is the
        // remaining milliseconds divided by 1000 as a whole number, so 9,600 ms left shows as 9.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(seconds * 1000, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                runOnUiThread(new Runnable() {

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        if (viewSwitcher.getCurrentView() == wolPanel)
                            wolCountdown.setText(String.format(getResources().getString(R.string.wol_countdown), millisUntilFinished/1000));
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    @Override
    public void onUpdateTimer(final int seconds) {
        runOnUiThread(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                wolCountdown.setVisibility(View.VISIBLE);
                wolCountdown.setText(String.format(getResources().getString(R.string.wol_countdown), seconds));
                // hide cancel button, show wol panel
                if (viewSwitcher.getCurrentView() == buttonPanel)
                    viewSwitcher.showNext();
            }
        });
    }

    @Override
    public void onHideTimer() {
        if (countDownTimer != null) countDownTimer.cancel();
        // show cancel button
        if (viewSwitcher.getCurrentView() == wolPanel)
            viewSwitcher.showPrevious();
    }

    @Override
    public void onShowAdditionalInformation(final String mes) {
        runOnUiThread(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                extraMessage.setVisibility(View.VISIBLE);
                extraMessage.setText(mes);
            }
        });
    }

    @Override
    public void onHideAdditionalInformation() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                extraMessage.setVisibility(View.GONE);
                extraMessage.setText("");
            }
        });
    }

    /**
     * No per-file action is taken on success; progress reaches this screen through the counter and
     * progress callbacks.
     */
    @Override
    public void handleFileUploadSuccess(MediaFile currentTransfer) {
    }

    @Override
    public void onThumbnailChange(final MediaFile file) {
        // in case we can thumbnail it (any file but a metadata sidecar), show thumbnail
        if (!file.isMetadata()) {
            // Glide loads the MediaFile as a bitmap, sized to 500 pixels and center-cropped into
            // the thumbnail view, and shows the file's placeholder drawable until the image is
            // ready.
            runOnUiThread(() -> GlideApp.with(PhotoSyncApp.getAppContext()).asBitmap().load(file)
                    .placeholder(file.getPlaceholderDrawable(true)).override(500).centerCrop().into(thumbnail));
        } else {
            // dispense placeholder thumbnail
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    thumbnail.setImageResource(file.getPlaceholderDrawable(true));
                }
            });
        }
    }

    @Override
    public void increaseSentVideos() {
        this.transferredVideos++;
    }

    @Override
    public void increaseSentPhotos() {
        this.transferredPhotos++;
    }

    @Override
    public void onTransferAbortion(MediaFile file, String errorMessage) {
        // In the background the error goes out as a notification and the HUD closes. In the
        // foreground a single error dialog is shown, unless the user has already cancelled. The
        // 944 passed to the dialog is the result code that onActivityResult matches.
        if (!Foreground.get().isForeground()) {
            // send a notification to the user
            NotificationHelper.INSTANCE.sendAppNotification(errorMessage);
            finishSendHUD();
        } else {
            if (!isCanceled && !alertDialogStarted) {
                PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.error), errorMessage,
                        getResources().getString(R.string.ok), 944, null, 0, 2);
                alertDialogStarted = true;
            }
        }
    }

    @Override
    public void onTransferWarning(MediaFile currentFile, String mes) {
        // A warning does not stop the send: the file and its message are added to the app-wide
        // error list, which onStopTransfer checks before it opens the error screen.
        currentFile.setMessage(mes);

        PhotoSyncApp.getApp().getTransferErrors().add(currentFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With request 2943 and result 944 the dialog guard is re-armed, the stop path runs and
        // the app's sending flag is cleared.
        if (requestCode == 2943
                && resultCode == 944) {
            alertDialogStarted = false;
            onStopTransfer();
            PhotoSyncApp.getApp().setSending(false);
        }

        // Every result, including the one handled above, is also passed to the send provider as an
        // ActivityResult.
        if (PhotoSyncApp.getApp().getSendProvider() != null)
            PhotoSyncApp.getApp().getSendProvider().alertDialogResult(new ActivityResult(resultCode, data));

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // The transition is set right after super.finish() so that it applies to this closing.
        super.finish();
        // animate closing
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

    /**
     * Back is ignored, so the HUD closes only through the cancel button or the transfer callbacks.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}
