/*
 * Shows transfer errors as a full-screen, dialog-like list fed by TransferErrorAdapter, styled
 * from the light or dark theme value. Outside taps don't finish it, so the cancel button is the
 * only way out. Cancelling releases the wake lock and withdraws the web server announcement unless
 * web sharing or keep-webserver-active is set. It then clears the forced web-sharing flag and
 * closes.
 */
package com.elsavo.photosync.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.TransferErrorAdapter;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

public class TransferErrorHUD extends AppCompatActivity {

	public static final String TAG = "TransferErrorHUD";
	
	private TransferErrorAdapter adapter;

	private ListView listview;
	private Button cancelButton;
	private TextView hudTitle;
	private LinearLayout buttonPanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, since Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setFinishOnTouchOutside(false);
		
		setContentView(R.layout.hud_transfer_error);
		
		hudTitle = (TextView)findViewById(R.id.message_hud_title);

		listview = (ListView)findViewById(R.id.errorlist);
		adapter = new TransferErrorAdapter(this);
		listview.setAdapter(adapter);
        listview.setTextFilterEnabled(true);
        
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        buttonPanel = (LinearLayout)findViewById(R.id.buttonPanel);

        // The title and the button panel each pick their dark or light drawable from the same
        // theme value.
        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
        	hudTitle.setBackgroundResource(R.drawable.hud_title_alert_dark);
        else
        	hudTitle.setBackgroundResource(R.drawable.hud_title_alert_light);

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
				if (!PhotoSyncPrefs.getInstance().isWebSharingEnabled() && !PhotoSyncPrefs.getInstance().keepWebserverActive()) {
					PhotoSyncApp.getApp().unannounceWebServer();
				}
				PhotoSyncApp.getApp().setForceWebsharing(false);
				finish();
        	}
        });
		
        // The zoom transition is applied both here and in finish, so opening and closing animate
        // the same way.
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
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
}
