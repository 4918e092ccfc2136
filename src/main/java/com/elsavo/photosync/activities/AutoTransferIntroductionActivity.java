/*
 * Shows the auto transfer introduction screen with a logo that matches the theme. It reports
 * RESULT_OK when the user chooses to configure and RESULT_CANCELED when the user leaves through
 * the up arrow.
 */
package com.elsavo.photosync.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

public class AutoTransferIntroductionActivity extends PhotoSyncActivity {

	public static final int ACTIVITY_ID = 2324;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(PhotoSyncApp.getApp().getThemeStyle(2));
		super.onCreate(savedInstanceState);

		// Phones in full-screen mode are locked to portrait; tablets keep their current
		// orientation.
		if (!PhotoSyncApp.isTablet() &&
				PhotoSyncApp.getApp().isFullScreen(this)) {

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.auto_transfer_introduction);
		setSupportActionBar((Toolbar)findViewById(R.id.photosync_toolbar));
		
        // Returns the toolbar installed just above, so the title and up arrow appear on it.
        ActionBar actionBar = getSupportActionBar();
        
        // show the up navigation arrow in the action bar
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        actionBar.setTitle(R.string.auto_transfer);

        ImageView autotransferIcon = (ImageView)findViewById(R.id.icon);
        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
        	autotransferIcon.setImageResource(R.drawable.autotransfer_logo_dark);
        } else {
        	autotransferIcon.setImageResource(R.drawable.autotransfer_logo_light);
        }
        
	}
	
	/**
	 * The only path in this class that returns RESULT_OK.
	 */
	public void configureAutoTransfer(View v) {
		setResult(RESULT_OK);
		finish();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The up arrow counts as cancelling.
	    case android.R.id.home:
	    	setResult(RESULT_CANCELED);
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

}
