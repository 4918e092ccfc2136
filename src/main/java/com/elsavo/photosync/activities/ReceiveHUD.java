/*
 * Shows a full-screen HUD with the progress of files being received from another device. State
 * arrives as broadcasts on the receiving-broadcast action, registered in onCreate and unregistered
 * in onDestroy. Each broadcast carries a "transfer state" and usually a TransferSettings under
 * "settings", which update the device label, file counter, percent and progress bar. A watchdog
 * posted on mHandler every 10 seconds closes the HUD and clears the app's receiving flag once
 * lastActivity is more than 15 seconds old. A "stopTransfer" broadcast also closes the HUD.
 */
package com.elsavo.photosync.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.TransferSettings;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.util.Date;

import org.apache.log4j.Logger;

public class ReceiveHUD extends AppCompatActivity {

	private static final String TAG = ReceiveHUD.class.getName();
	
	/**
	 * Milliseconds between watchdog checks, so a stalled transfer is noticed between 15 and 25
	 * seconds after its last activity.
	 */
	private static final int INTERVAL = 10000;
	
	private TextView transferProgressTitle;
	private TextView transferReceiveTitle;
	private TextView transferReceiveNOfM;
	private TextView transferFile;
	private TextView transferFilePercent;
	private TextView transferReceivingFromDevice;
	private RoundCornerProgressBar transferProgressBar;
	private LinearLayout contentPanel;
	
	/**
	 * Epoch milliseconds of the last reported activity, taken from
	 * TransferSettings.getLastActivity. While it is 0 the watchdog never closes the HUD.
	 */
	private long lastActivity = 0;
	
	/**
	 * Created on the thread that builds the activity, so the watchdog runs on the UI thread, the
	 * same thread as onReceive, and both touch lastActivity there.
	 */
	private Handler mHandler = new Handler();

    private Runnable mHandlerTask = new Runnable() {
    	// This runs every 10 seconds
    	@Override 
        public void run() {   	
        	// Close the HUD if the last activity is more than 15 seconds ago
    		checkActivity();
        	// Reposts itself after each check, so it keeps running until stopRepeatingTask removes
        	// it.
        	mHandler.postDelayed(mHandlerTask, INTERVAL);
        }
    };
	
	private void checkActivity() {
		// Only acts while the app says it is receiving; otherwise the task just keeps polling.
		// E.g. a lastActivity 20,000 ms ago gives diff 20000 > 15000, so the watchdog stops, the
		// receiving flag is cleared and the HUD finishes; at 12,000 ms it waits for the next
		// check.
		if (PhotoSyncApp.getApp().isReceiving()) {
			if (lastActivity > 0) {
				long diff = new Date().getTime() - lastActivity;
				if (diff > 15000) {
					// We haven't had any activity for more than 15 seconds
					
					// Finish this HUD
					stopRepeatingTask();
					PhotoSyncApp.getApp().setReceiving(false);
					finish();
				}
			}
		}
	}
	
    private void startRepeatingTask() {
    	// The first check runs at once on the calling thread, and run() then reposts every
    	// INTERVAL.
    	mHandlerTask.run(); 
    }

    private void stopRepeatingTask() {
        mHandler.removeCallbacks(mHandlerTask);
    }
	
	// Receives the transfer state broadcasts of the application
	private BroadcastReceiver _refreshReceiver = new MyReceiver();
		/**
		 * Dispatches on the "transfer state" extra; a missing or unknown state is ignored. Every
		 * branch except "stopTransfer" refreshes lastActivity when settings are present, and that
		 * keeps the watchdog from closing the HUD.
		 */
		private class MyReceiver extends BroadcastReceiver {
			@Override
		    public void onReceive(Context context, Intent intent) {
		    	String currentTransferState = null;
		    	currentTransferState = intent.getExtras().getString("transfer state");
		    	if (currentTransferState != null) {
		    		if (currentTransferState.equals("progress")) {
		    			TransferSettings tsettings = (TransferSettings)intent.getExtras().getSerializable("settings");
		    			long currentBytes = intent.getExtras().getLong("currentBytes");
		    			long totalBytes = intent.getExtras().getLong("totalBytes");
		    			// Skipped when totalBytes is 0, so there is no division by zero. E.g.
		    			// 3,000,000 of 12,000,000 bytes gives 25.0, which is shown as the file
		    			// percent and passed to setProgress for the overall bar.
		    			if (totalBytes > 0) {
		    				double newProgress = ((currentBytes * 1.0) / (totalBytes * 1.0)) * 100;
		    				setFilePercent(newProgress);
		    				setProgress(newProgress, tsettings);
		    			}
		    			
		    			if (tsettings != null) {
		    				lastActivity = tsettings.getLastActivity();
		    				Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "set last activity");
		    				setReceiver(tsettings.getDevice());
		    				setFileNumberAndTotal(tsettings.getActiveTransfer(), tsettings.getFilecount());
		    			}
		    		}
		    		else
		    		if (currentTransferState.equals("alive")) {
		    			// A heartbeat: it only refreshes lastActivity and changes no view.
		    			TransferSettings tsettings = (TransferSettings)intent.getExtras().getSerializable("settings");
		    			if (tsettings != null) {
		    				lastActivity = tsettings.getLastActivity();
		    				Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "set last activity");
		    			}
		    		}
		    		else
		    		if (currentTransferState.equals("stopTransfer")) {
		    			finish();
		    		}
		    		else
		    		if (currentTransferState.equals("startTransfer")) {
		    			TransferSettings tsettings = (TransferSettings)intent.getExtras().getSerializable("settings");
		    			if (tsettings != null) {
		    				lastActivity = tsettings.getLastActivity();
		    				Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "set last activity");
		    				setReceiver(tsettings.getDevice());
		    				// No file has been received yet. So reset everything
		    				setFileNumberAndTotal(0, 0);
		    			}
		    		}
		    		else
			    	if (currentTransferState.equals("running")) {
		    			TransferSettings tsettings = (TransferSettings)intent.getExtras().getSerializable("settings");
		    			if (tsettings != null) {
		    				lastActivity = tsettings.getLastActivity();
		    				Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "set last activity");
		    				setReceiver(tsettings.getDevice());
		    				setFileNumberAndTotal(tsettings.getActiveTransfer(), tsettings.getFilecount());
		    			}
			    	}
		    	}
			}
		}
	
	@Override
	public void onCreate(Bundle inSavedInstanceState) {
		setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
		super.onCreate(inSavedInstanceState);
		
		IntentFilter filter = new IntentFilter("com.elsavo.photosync.receiving-broadcast");
	    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Registering before
	    // the views are looked up works because onReceive runs on the main thread and cannot run
	    // until onCreate returns.
	    ContextCompat.registerReceiver(this, _refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
	    // Show no title
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  	// Show full screen
	  	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  	// Don't allow cancelling
	  	this.setFinishOnTouchOutside(false);
	  	// Set activity content
	  	setContentView(R.layout.hud_receiving);
		
	  	// Get references to the views
		this.transferProgressTitle = (TextView)this.findViewById(R.id.transfer_progress_title);
		this.transferReceiveTitle = (TextView)this.findViewById(R.id.transfer_receive);
		this.transferReceiveNOfM = (TextView)this.findViewById(R.id.transfer_receive_n_of_m);
		this.transferFile = (TextView)this.findViewById(R.id.transfer_file);
		this.transferFilePercent = (TextView)this.findViewById(R.id.transfer_file_percent);
		this.transferReceivingFromDevice = (TextView)this.findViewById(R.id.transfer_receiving_from_device);
		this.contentPanel = (LinearLayout)this.findViewById(R.id.contentPanel);
		this.transferProgressBar = (RoundCornerProgressBar)this.findViewById(R.id.transfer_progressbar);
		
		Intent callerIntent = this.getIntent();
		
		if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
		{
			contentPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
			transferProgressTitle.setBackgroundResource(R.drawable.hud_title_dark);
		}
		else
		{
			contentPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
			transferProgressTitle.setBackgroundResource(R.drawable.hud_title_light);
		}
		
		// Without settings in the starting intent, the labels stay unset and the watchdog is never
		// started, so only a "stopTransfer" broadcast closes the HUD.
		TransferSettings tsettings = (TransferSettings)callerIntent.getExtras().getSerializable("settings");
		
		if (tsettings != null) {
			lastActivity = tsettings.getLastActivity();
			this.setReceiver(tsettings.getDevice());
			this.setFileNumberAndTotal(tsettings.getActiveTransfer(), tsettings.getFilecount());
		
			startRepeatingTask();
		}
		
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
		
		// Pairs with the registration in onCreate. Removing the watchdog stops it from running
		// checks after the activity is gone.
		unregisterReceiver(_refreshReceiver);
		
		stopRepeatingTask();
		
		PhotoSyncPrefs.getInstance().needsMediaStoreUpdate();
	}
	

	/**
	 * The name of the device files are received from
	 */
	private String receivingDevice;
	
	/**
	 * Set the name of the device files are received from
	 * @param newReceivingDevice
	 */
	public void setReceiver(String newReceivingDevice) {
		// The name is kept in a field that the runnable reads. runOnUiThread runs the runnable at
		// once when already on the UI thread and posts it otherwise.
		this.receivingDevice = newReceivingDevice;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				transferReceivingFromDevice.setText(String.format(getResources().getString(R.string.receiving_from), receivingDevice));
			}
		});
	}
	
	
	private int fileNumber, fileTotal;
	private double filePercent;
	public void setFilePercent(double newProgress)
	{
		this.filePercent = newProgress;
		
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				// Formats with one decimal and a literal percent sign, e.g. 42.37 shows as "42.4
				// %".
				transferFilePercent.setText(String.format("%1$.1f %%", filePercent));
			}
		});
	}
	
	public void setProgress(double newProgress, TransferSettings tsettings)
	{
		if (tsettings == null) return;
		
		// Turns one file's percent into an overall percent, treating each of filecount files as an
		// equal share and activeTransfer as 1-based. E.g. filecount 4, activeTransfer 2 and
		// newProgress 50 give 12.5 + 25 = 37.5, and the bar shows 37 after the int cast.
		this.filePercent = (newProgress / (tsettings.getFilecount() * 1.0)) + (((tsettings.getActiveTransfer() - 1)* 1.0) * 100 / (tsettings.getFilecount() * 1.0));
		
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				transferProgressBar.setProgress((int)filePercent);
			}
		});
	}

	public void setFileNumberAndTotal(int newFileNumber, int newFileTotal)
	{
		this.fileNumber = newFileNumber;
		this.fileTotal = newFileTotal;
		
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				// A total of 0, as sent on "startTransfer", blanks the counter and the percent.
				// Otherwise the file number is capped at the total, so 5 with a total of 4 shows
				// as 4 of 4.
				if (fileTotal == 0)
				{
					transferReceiveNOfM.setText("");
					transferFilePercent.setText("");
				}
				else
				{
					transferReceiveNOfM.setText(String.format(getResources().getString(R.string.n_of_m), (((fileNumber > fileTotal) ? fileTotal : fileNumber)), fileTotal));
					
				}
			}
		});
	}

	/**
	 * Override default back pressed behaviour
	 * The HUD cannot be dismissed with the back button
	 */
	@Override
	public void onBackPressed() {

	}
		
	@Override
	public void finish() {
		super.finish();
		// Plays the same zoom pair as on opening, for every close including the watchdog and
		// "stopTransfer".
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

}
