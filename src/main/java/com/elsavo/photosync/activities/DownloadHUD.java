/*
 * Full-screen progress display for an incoming transfer, driven by app broadcasts. onCreate
 * registers a receiver for the downloading action, fills the labels and thumbnail from the
 * "settings" extra, and then broadcasts a prepared state. The receiver handles three transfer
 * states: progress updates the file percentage and the overall bar, filechange moves to the next
 * file, and stop ends the HUD. Each setter stores its value and posts its view update with
 * runOnUiThread. Cancel broadcasts a cancel request and closes the HUD, and Back is ignored.
 */
package com.elsavo.photosync.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.elsavo.android.Foreground;
import com.elsavo.photosync.NotificationHelper;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.glide.GlideApp;
import com.elsavo.photosync.TransferSettings;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

public class DownloadHUD extends AppCompatActivity {

	public static final int ACTIVITY_ID = 0x6035;
	private static final String TAG = "com.elsavo.photosync.activities.DownloadHUD";

	private TextView transferProgressTitle;
	private TextView transferDownloadTitle;
	private TextView transferDownloadNOfM;
	private TextView transferFile;
	private TextView transferFilePercent;
	private TextView transferDownloadingFromService;
	private RoundCornerProgressBar transferProgressBar;
	private Button cancelButton;
	private LinearLayout buttonPanel;
	private ImageView thumbnail;

	/**
	 * The fields below hold the last values given to the setters; the setters' runnables read them
	 * or their own parameters when they run on the UI thread.
	 */
	private String receivingService;
	private int fileNumber;
	private int fileTotal;
	private double filePercent;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
		super.onCreate(savedInstanceState);

        IntentFilter intentSelectPhotosFilter = new IntentFilter();
        intentSelectPhotosFilter.addAction("com.elsavo.photosync.downloading-broadcast");

        // Register it
        ContextCompat.registerReceiver(this, _refreshReceiver, intentSelectPhotosFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setFinishOnTouchOutside(false);        
		setContentView(R.layout.hud_downloading);
		thumbnail = findViewById(R.id.thumbnail);
		if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
        	thumbnail.setBackgroundResource(R.drawable.media_border_sent_dark);
        }
		else {
			thumbnail.setBackgroundResource(R.drawable.media_border_sent_light);
		}

		transferProgressTitle = (TextView)findViewById(R.id.transfer_progress_title);
		transferDownloadTitle = (TextView)findViewById(R.id.transfer_send);
		transferDownloadNOfM = (TextView)findViewById(R.id.transfer_send_n_of_m);
		transferFile = (TextView)findViewById(R.id.transfer_file);
		transferFilePercent = (TextView)findViewById(R.id.transfer_file_percent);
		transferDownloadingFromService = (TextView)findViewById(R.id.transfer_sending_to_device);
		transferProgressBar = (RoundCornerProgressBar)findViewById(R.id.transfer_progressbar);
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		buttonPanel = (LinearLayout)findViewById(R.id.buttonPanel);
		
		Intent intent = getIntent();
		
		transferProgressTitle.setText(R.string.transfer_progress);
        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
        	buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
        	transferProgressTitle.setBackgroundResource(R.drawable.hud_title_dark);
        }
		else {
			buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
			transferProgressTitle.setBackgroundResource(R.drawable.hud_title_light);
		}
		
		cancelButton.setText(R.string.cancel);
		cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The HUD closes right away after sending the cancel request, without waiting for
				// a stop state from the transfer.
				Intent transferCancelIntent = new Intent("com.elsavo.photosync.canceldownload-broadcast");
                PhotoSyncApp.getAppContext().sendBroadcast(transferCancelIntent);

                finish();
			}
		});
		
		// The "settings" extra may be absent; when it is, the labels and thumbnail keep their
		// layout defaults until the first broadcast fills them.
		TransferSettings settings = (TransferSettings)intent.getExtras().getSerializable("settings");

		if (settings != null) {
			setReceiver(settings.getDevice());
			setFileNumberAndTotal(settings.getActiveTransfer(), settings.getFilecount());
			
			setThumbnail(settings);
		}
		
		// Sent after the receiver is registered, so downloading broadcasts sent in reply to the
		// prepared state are already caught.
		Intent transferPreparedIntent = new Intent("com.elsavo.photosync.preparing-broadcast");
        transferPreparedIntent.putExtra("transfer-state", "transfer-state-prepared"); 
        PhotoSyncApp.getAppContext().sendBroadcast(transferPreparedIntent);
		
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
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate. The prefs call that follows runs every time
        // the HUD is destroyed, whether it was cancelled or stopped.
        unregisterReceiver(_refreshReceiver);
        PhotoSyncPrefs.getInstance().needsMediaStoreUpdate();
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no "transfer-state" extra is ignored, and so is an unknown state.
            String transferState = (String)intent.getExtras().getString("transfer-state");
            if (transferState != null) {
                if (transferState.equals("transfer-state-progress") == true) {
                    TransferSettings settings = (TransferSettings)intent.getExtras().getSerializable("settings");
                    long current = (long) intent.getExtras().getLong("transfer-file-current");
                    long total = (long) intent.getExtras().getLong("transfer-file-total");

                    // The total > 0 check prevents division by zero. For example, 250 of 1000
                    // bytes gives 25.0, which sets the percent label and feeds the overall bar.
                    if (total > 0) {
                        double currentPercent = (current * 1.0) / (total * 1.0) * 100.0;
                        setFilePercent(currentPercent);
                        setProgress(currentPercent, settings);
                    }


                    if (settings != null) {
                        setReceiver(settings.getDevice());
                        setFileNumberAndTotal(settings.getActiveTransfer(), settings.getFilecount());
                    }
                }
                else if (transferState.equals("transfer-state-stop") == true) {

                    // A notification is sent only when the app is not in the foreground. Either
                    // way the downloading flag is cleared and the HUD closes.
                    if (!Foreground.get().isForeground()) {
                        TransferSettings settings = (TransferSettings) intent.getExtras().getSerializable("settings");
                        NotificationHelper.INSTANCE.sendReceiveNotification(settings);
                    }

                    PhotoSyncApp.getApp().setDownloading(false);
                    finish();
                }
                else if (transferState.equals("transfer-state-filechange") == true) {
                    TransferSettings settings = (TransferSettings)intent.getExtras().getSerializable("settings");

                    if (settings != null) {
                        // Resets the bar to the start of the new file's share of the whole
                        // transfer, then refreshes the counter and the thumbnail.
                        setProgress(0.0, settings);

                        setFileNumberAndTotal(settings.getActiveTransfer(), settings.getFilecount());

                        setThumbnail(settings);

                    }
                }
            }
        }
    }
	
	public void setReceiver(final String receiver) {
		receivingService = receiver;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				transferDownloadingFromService.setText(String.format(getResources().getString(R.string.receiving_from), receivingService));
			}
		});
	}

	public void setFilePercent(double percent) {
		filePercent = percent;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows one decimal place followed by a percent sign; 37.46 shows as "37.5 %". The
				// runnable reads the field when it runs, so the latest value set is the one
				// displayed.
				transferFilePercent.setText(String.format("%1$.1f %%", filePercent));
			}
		});
	}

	/**
	 * Each file counts for an equal share of the bar, and activeTransfer is 1-based. For example,
	 * with 4 files, file 2 at 50% gives 50/4 + 1·100/4 = 37.5, which is truncated to 37. With no
	 * settings the bar is not touched.
	 */
	public void setProgress(double percent, TransferSettings settings) {
		if (settings == null) return;
		
		final double finalPercent = (1.0 * percent / (settings.getFilecount() * 1.0)) + ((settings.getActiveTransfer() - 1) * 1.0 * 100.0 / (settings.getFilecount() * 1.0));

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				transferProgressBar.setProgress((int)finalPercent);
			}
		});
	}
	
	public void setThumbnail(TransferSettings settings) {
		int defaultId;
		
		if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
        	defaultId = (settings.isVideo() ? R.drawable.video_grid_small_dark : R.drawable.photo_grid_small_dark);
        }
		else {
			defaultId = (settings.isVideo() ? R.drawable.video_grid_small_light : R.drawable.photo_grid_small_light);
		}
		
		// Loaded the way the current HUDs load thumbnails; the theme placeholder stays when nothing decodes.
		runOnUiThread(() -> GlideApp.with(PhotoSyncApp.getAppContext()).load(settings.getThumbnailPath()).placeholder(defaultId).error(defaultId).into(thumbnail));
	}
	
	public void setFileNumberAndTotal(int fileNumber, int fileTotal) {
		this.fileNumber = fileNumber;
		this.fileTotal = fileTotal;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A total of zero clears both the counter and the percent label, instead of
				// showing a count such as "1 of 0".
				if (fileTotal == 0) {
					transferDownloadNOfM.setText("");
					transferFilePercent.setText("");
				}
				else
					transferDownloadNOfM.setText(String.format(getResources().getString(R.string.n_of_m), fileNumber, fileTotal));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored while this HUD is shown.
	}
	
	@Override
	public void finish() {
		super.finish();
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
    private BroadcastReceiver _refreshReceiver = new MyReceiver(); 
}
