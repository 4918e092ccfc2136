/*
 * Shows a full-screen searching overlay while a Bonjour listener looks for devices for one
 * service, then hands over to DeviceHUD. The service is found by the id in the "service" extra,
 * and this activity observes the listener. DeviceHUD opens as soon as a listener update reports
 * any services, or when a three-second timer runs out, whichever comes first. The synchronized
 * opened flag ensures DeviceHUD opens at most once across those paths. Cancel instead stops the
 * listener and returns RESULT_CANCELED, debug mode 1 opens DeviceHUD at once, and finish always
 * detaches the observer.
 */
package com.elsavo.photosync.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.settings.AppPreferences;
import com.elsavo.photosync.data.PhotoSyncService;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.zeroconf.BonjourListenerThread;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class DeviceSearchHUD extends AppCompatActivity implements Observer {
	public static final String TAG = "DeviceSearchHUD";
    public static final int ACTIVITY_ID = 3002;
    
    /**
     * A single-shot timer that is set to null once cancelled or finished, so each path can test it
     * before cancelling.
     */
    private CountDownTimer timer;
    private PhotoSyncService service = null;
    
	private LinearLayout buttonPanel;
	private Button cancelButton;
	private TextView hudTitle;
	
	/**
	 * Read and set only inside blocks synchronized on this activity; whichever path sets it first
	 * is the one that opens DeviceHUD.
	 */
	private boolean opened = false;
	private BonjourListenerThread bonjourListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the views inflated below use it.
		setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
		super.onCreate(savedInstanceState);
		
		//This hides the title bar
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    //..and this one hides the notification bar
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // Do not finish on touch outside
	    setFinishOnTouchOutside(false);
	        
	    this.setContentView(R.layout.hud_device_searching);

	    // Widgets
	    this.cancelButton = (Button)this.findViewById(R.id.btn_cancel);
	    this.buttonPanel = (LinearLayout)this.findViewById(R.id.buttonPanel);
	    this.hudTitle = (TextView)this.findViewById(R.id.searching_for_devices_title);

	    // If the extra is missing, the id used is 0.
	    Long serviceId = getIntent().getLongExtra("service", 0);
	    this.service = AppPreferences.INSTANCE.serviceWithId(serviceId);
	    
	    // Button background according to theme
	    if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
	    	buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
	    	hudTitle.setBackgroundResource(R.drawable.hud_title_dark);
	    }
	    else {
	    	buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
	    	hudTitle.setBackgroundResource(R.drawable.hud_title_light);
	    }

	    //
	    // Cancel button 
	    //
	    
	    cancelButton.setText(R.string.cancel);
	    cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel stops the timer first, so it cannot open DeviceHUD after the user has
				// backed out. Of all the exit paths, only this one stops the Bonjour listener.
				if (timer != null) {
					timer.cancel();
				}
				timer = null;
				
				setResult(RESULT_CANCELED);
				// stop the bonjour listener
				PhotoSyncApp.getApp().stopBonjourListener();
				finish();
			}
		});
	    
    	// start the bonjour listener
	    PhotoSyncApp.getApp().startBonjourListener(this.service);
    	// The listener is read only after it has been started, and this activity registers as its
    	// observer.
    	bonjourListener = PhotoSyncApp.getApp().getBonjourListener();
    	bonjourListener.addObserver(this);
    	
	    // Debug mode 1 skips the wait: DeviceHUD opens straight away and the activity finishes
	    // before any timer is created.
	    if (PhotoSyncPrefs.getInstance().getDebugMode()==1) {
	    	synchronized (this) {
	    		if (!opened) {
	    			opened = true;
	    			openDeviceHUD(this.service);
	    		}
	    	}
	    	
	    	finish();
	    	return;
	    }
	    else {
		    // Duration and interval are both 3000 ms, so onTick does nothing. onFinish opens
		    // DeviceHUD after three seconds if no listener update has done so already.
		    timer = new CountDownTimer(3000, 3000) {
	
				@Override
				public void onTick(long millisUntilFinished) {
				}
	
				@Override
				public void onFinish() {
					if (timer != null) {
						timer.cancel();
					}
					timer = null;
					setResult(RESULT_OK);
					Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "open device HUD via timer");
					// if not already done by the listener, open the device HUD
					synchronized (DeviceSearchHUD.this) {
						if (!opened) {
							opened = true;
							openDeviceHUD(service);							
						}
					}
					
					finish();
					return;
				}
	    	}.start(); 
		
	    	overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	    }
	    
	}
	
	/**
	 * Starts DeviceHUD from the application context, which requires FLAG_ACTIVITY_NEW_TASK. The
	 * service id is passed under the same "service" key this activity reads.
	 */
	protected void openDeviceHUD(PhotoSyncService service) {
    	Intent deviceIntent = new Intent(PhotoSyncApp.getAppContext(), DeviceHUD.class);
    	deviceIntent.putExtra("service", service.getId());
    	deviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	PhotoSyncApp.getAppContext().startActivity(deviceIntent);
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
	public void update(Observable o, Object arg) {
		// An update with one or more discovered services ends the search; an update with none
		// leaves the timer running.
		if (PhotoSyncApp.getApp().getBonjourListener().services().size() > 0) {
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "open device HUD via listener update");
			synchronized (this) {
				if (!opened){
					opened = true;
					openDeviceHUD(service);
				}
			}
			
			finish();		
		}
	}
	
	@Override
	public void finish() { 
	    // Unregisters from the listener so later updates do not reach a finished activity. The
	    // null check covers a finish that happens before the listener has been assigned.
	    if (bonjourListener != null) {
	    	bonjourListener.removeObserver(this);
	    }
	    super.finish(); 
	    // Plays the zoom transition on close as well as on open.
	    overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
    /**
     * Back is ignored, so the overlay closes only through Cancel, a listener update, the timer or
     * the debug path.
     */
    @Override
    public void onBackPressed() {
    }
}
