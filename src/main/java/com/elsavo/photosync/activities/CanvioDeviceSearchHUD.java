/*
 * Starts the Canvio listener for the service named by the intent's id, with this HUD as its
 * observer, and waits up to three seconds. CanvioDeviceHUD is opened by whichever comes first: an
 * update reporting at least one service, or the end of the timer. The opened flag, checked under a
 * lock on this activity, makes sure only one of the two paths opens it. Cancel stops the timer and
 * the listener and returns RESULT_CANCELED, and the back button does nothing.
 */
package com.elsavo.photosync.activities;

import android.app.Activity;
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

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * HUD shown while searching for Canvio devices.
 */
public class CanvioDeviceSearchHUD extends AppCompatActivity implements Observer
{
	/** Log tag */
	public static final String TAG = CanvioDeviceSearchHUD.class.getSimpleName();
	
	/** Unique activity id */
	public static final int ACTIVITY_ID = 3002;
	
	/** The service for which we are showing the devices */
	private PhotoSyncService service;
	
	/** The linear layout that contains the Cancel button */
	private LinearLayout buttonPanel;
	
	/** If we are receiving or sending to the device */
	boolean isReceiving = false;
	
	/** Cancel button */
	private Button cancelButton;
	
	/** HUD title */
	private TextView hudTitle;
	
	/** Timer that opens the device HUD when the search period ends */
	private CountDownTimer timer;
    
    /** Whether the device HUD has already been opened */
    private boolean opened = false;    

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // uses it.
        this.setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setFinishOnTouchOutside(false);
        setContentView(R.layout.hud_device_searching);
        
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        buttonPanel = (LinearLayout)findViewById(R.id.buttonPanel);
        hudTitle = (TextView)findViewById(R.id.searching_for_devices_title);
        Intent intent = getIntent();
		Long serviceId = intent.getLongExtra("service",0);
		isReceiving = intent.getBooleanExtra("receive", false);
        
        service = AppPreferences.INSTANCE.serviceWithId(serviceId);

        if(PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
        {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);    
            hudTitle.setBackgroundResource(R.drawable.hud_title_dark);
        }
        else
        {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
            hudTitle.setBackgroundResource(R.drawable.hud_title_light);
        }
        
        
        cancelButton.setText(R.string.cancel);
        cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Cancelling the timer keeps onFinish from opening the device HUD after the user
                // has cancelled.
                if(timer != null)
                {
                    timer.cancel();
                }
                timer = null;
                setResult(Activity.RESULT_CANCELED);
                PhotoSyncApp.getApp().stopCanvioListener();
                finish();
            }
            
        });
        
		// The listener is given this activity, so its changes reach update() below.
		PhotoSyncApp.getApp().startCanvioListener(service, this);
		// Total time and interval are both 3000 ms, so onTick has nothing to do and onFinish runs
		// once after three seconds. It opens the device HUD even with zero services, which then
		// shows its error view.
		timer = new CountDownTimer(3000, 3000)
		{
            @Override
            public void onFinish()
            {
            	if(timer != null)
                {
                    timer.cancel();
                }
                timer = null;
                setResult(Activity.RESULT_OK);
                
                Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "open device HUD via timer");
                
        		// The timer and a listener update can both try to open the device HUD; this check
        		// lets only the first one do it.
        		synchronized (CanvioDeviceSearchHUD.this)
        		{
        			if(!opened)
        			{
        				opened  = true;
        				openDeviceHUD(service);
        			}
        		}
                
                finish();
            }

            @Override
            public void onTick(long millisUntilFinished)
            {
                
            }
            
		}.start();
		
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	/**
	 * Opens the device HUD
	 * 
	 * @param s the Canvio service
	 */
	protected void openDeviceHUD(PhotoSyncService s) 
	{
		// The activity is started from the application context, which requires
		// FLAG_ACTIVITY_NEW_TASK. The "service" and "receive" extras match the ones
		// CanvioDeviceHUD reads.
		Intent intent = new Intent(PhotoSyncApp.getAppContext(), CanvioDeviceHUD.class);
		intent.putExtra("service",s.getId());
		intent.putExtra("receive", isReceiving);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PhotoSyncApp.getAppContext().startActivity(intent);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{	
		super.onPause();
	}

	@Override
	public void update(Observable observable, Object data) 
	{
		// An update with no services leaves the timer running, so the three-second path can still
		// open the HUD.
		if(PhotoSyncApp.getApp().getCanvioListener().services().size() > 0)
		{
			if(timer != null)
			{
				timer.cancel();
			}
			timer = null;
	
			Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "open device HUD via listener update");
			
			synchronized (this)
			{
				if(!opened)
				{
					opened = true;
					openDeviceHUD(service);
				}
			}
			finish();	
		}
	}
	
	@Override
	public void finish()
	{
		// Unlike the device HUD, finishing here leaves the listener running; the device HUD opened
		// next reads its services. Only Cancel stops it. This HUD stops observing it.
		if (PhotoSyncApp.getApp().getCanvioListener() != null)
			PhotoSyncApp.getApp().getCanvioListener().removeObserver(this);
		super.finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);		
	}
	
	@Override
    public void onBackPressed()
    {
		// the back button is ignored
		return;
    }
}
