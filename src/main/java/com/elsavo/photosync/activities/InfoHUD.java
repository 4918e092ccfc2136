/*
 * Shows a full-screen, title-less HUD whose title, HTML body and listening mode come from the
 * launching intent's "title", "html" and "receiving" extras. When "receiving" is true, onCreate
 * registers a receiver for the web-server access broadcast. The first such broadcast closes the
 * HUD, unregisters the receiver and opens a follow-up dialog through the app object. The cancel
 * button instead releases the wake lock, withdraws the web server announcement unless preferences
 * keep it, clears the forced web sharing flag and closes. In listening mode onDestroy also tries
 * to unregister, whichever path closed the HUD.
 */
package com.elsavo.photosync.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.receiver.ReceiverManager;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import org.apache.log4j.Logger;

public class InfoHUD extends AppCompatActivity {

    public static final String TAG = "InfoHUD";

	private TextView hudTitle;
	private WebView message;
	private Button cancelButton;
	private LinearLayout buttonPanel;
	/**
	 * Set only from the "receiving" extra; it decides both whether onCreate registers the receiver
	 * and whether onDestroy tries to unregister it.
	 */
	private boolean isReceiving = false;
    /**
     * Guards the broadcast handling so the receiver is unregistered and the follow-up dialog
     * opened at most once, even if several broadcasts arrive.
     */
    private boolean connectionInfoEstablished = false;
    private BroadcastReceiver _webServerAccessReceiver = new WebServerAccessReceiver();
    
    /**
     * Opens the follow-up dialog with a single done button; it is reached only from the receiver,
     * after finish() has already been called on this HUD.
     */
    protected void openConnectionEstablishedHud() {
    	Resources res = getResources();
		PhotoSyncApp.getApp().alertDialog(this, res.getString(R.string.access_via_webbrowser), res.getString(R.string.webbrowser_text), res.getString(R.string.done), 0, null, 0, 1);
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
		// Only listening mode registered the receiver. An IllegalArgumentException or
		// NullPointerException from unregistering is logged, not rethrown, so destruction goes on.
		if(isReceiving) {
			try {
				ReceiverManager.init(this).unregisterReceiver(_webServerAccessReceiver);
			} catch (IllegalArgumentException e) {
				Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "));
	        } catch (NullPointerException e) {
				Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "));
	        }
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.hud_info);
		
		hudTitle = findViewById(R.id.message_hud_title);
		message = findViewById(R.id.messagetext);
		cancelButton = findViewById(R.id.btn_cancel);
		buttonPanel = findViewById(R.id.buttonPanel);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		isReceiving = intent.getBooleanExtra("receiving", false);
		String html = intent.getStringExtra("html");
		
		hudTitle.setText(title);
		if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
			hudTitle.setBackgroundResource(R.drawable.hud_title_dark);
		else
			hudTitle.setBackgroundResource(R.drawable.hud_title_light);
		message.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		// The transparent background is set before loading and again in onPageFinished, so the
		// HUD's themed background shows through the page once it has loaded.
		message.setBackgroundColor(0x00000000);
		message.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	message.setBackgroundColor(0x00000000);
		    	super.onPageFinished(view, url);
            }
		});
		if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
			buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
		else
	    	buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
		cancelButton.setText(R.string.cancel);
        cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoSyncApp.getApp().disableWakeLock();
				// The server announcement is withdrawn only when neither web sharing nor
				// keep-active is enabled; otherwise the server keeps running after the HUD closes.
				if (!PhotoSyncPrefs.getInstance().isWebSharingEnabled() && !PhotoSyncPrefs.getInstance().keepWebserverActive()) {
					PhotoSyncApp.getApp().unannounceWebServer();
				}
				PhotoSyncApp.getApp().setForceWebsharing(false);
				finish();
			}
		});
		
		// The same zoom animation pair that finish() applies when the HUD closes.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		if(isReceiving) {
			try {
        		IntentFilter filter = new IntentFilter("com.elsavo.photosync.wsaccess-broadcast");
                // The verbose log is written only when the receiver is not yet registered;
                // registerReceiver is called either way.
                if(!ReceiverManager.init(this).isReceiverRegistered(_webServerAccessReceiver)) {
                    Log.v(TAG, "Register WebServerAccessReceiver");
                }
		        ReceiverManager.init(this).registerReceiver(_webServerAccessReceiver, filter);
			} catch (NullPointerException e) {
				
			}
		}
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
	public void finish() {
    	super.finish();
    	// Applies the closing animation on every exit path: the cancel button, the receiver and
    	// any other finish() call.
    	overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out); 
	}

    private class WebServerAccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The HUD closes on every broadcast; only the block below is limited to the first one.
        	finish();
        	// Locks the receiver instance; together with the flag check this makes unregistering
        	// and opening the dialog a one-time step.
        	synchronized (this) {
                if(!connectionInfoEstablished) {
                    connectionInfoEstablished = true;
                    try {
			    		ReceiverManager.init(InfoHUD.this).unregisterReceiver(_webServerAccessReceiver);
					} catch (IllegalArgumentException e) {
			    		Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "));
			        } catch (NullPointerException e) {
			    		Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(e, ": "));
			        }
        			openConnectionEstablishedHud();
                }
            }
        }
    }
}
